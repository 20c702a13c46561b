package com.telnobex.jungle;

import com.telnobex.ZTime;

import java.security.SecureRandom;

public class JungleMYCandidate extends JungleCandidate
{
  public boolean                                ok              = false;
  public ZTime                                  last_announced  = new ZTime();

  public JungleMYCandidate(String Address, String Port, String Protocol, String Preference, String Type, String Network, String Generation)
  {
    super(Protocol, Preference, "", "", Type, Network, Generation, "0.0.0.0", "0");

    byte[]   buf = new byte[256];
    SecureRandom random = new SecureRandom();

    // Fills 64 bytes with ASCII digits. The username takes bytes 0–11 and the password bytes
    // 16–27, so each is 12 digits after its prefix.
    for (int i = 0; i<64; ++i) buf[i] = (byte) (48 + random.nextInt(10));

    c_username          = "USER" + new String(buf, 0, 12);
    c_password          = "PASS" + new String(buf, 16, 12);

    ok                  = true;

    c_address           = Address;
    c_port              = Port;
  }

  public void Close()
  {
  }

  public boolean IsOK()
  {
    return(ok);
  }
}
