/*
 * Holds one transport candidate's attributes as the strings received, plus when it was last
 * updated and last pinged. SetData overwrites every c_ field and stamps last_updated with a new
 * ZTime, so calling it again refreshes the candidate in place. Subclasses add state for local and
 * remote candidates.
 */
package com.telnobex.jungle;

import com.telnobex.ZTime;

public class JungleCandidate
{
  public ZTime                                  last_updated            = new ZTime();
  public ZTime                                  last_ping_sent          = new ZTime();

  public String                                 c_protocol              ;
  public String                                 c_preference            ;
  public String                                 c_username              ;
  public String                                 c_password              ;
  public String                                 c_type                  ;
  public String                                 c_network               ;
  public int                                    c_generation            ;
  public String                                 c_address               ;
  public String                                 c_port                  ;

  /**
   * The turnned and stunned fields are not set anywhere in this class.
   */
  public String                                 type_turnned            ;
  public String                                 address_turnned         ;
  public String                                 port_turnned            ;
  public String                                 type_stunned            ;
  public String                                 address_stunned         ;
  public String                                 port_stunned            ;

  public JungleCandidate(String Protocol, String Preference, String Username, String Password, String Type, String Network, String Generation, String Address, String Port)
  {
    SetData(Protocol, Preference, Username, Password, Type, Network, Generation, Address, Port);
    // This runs after SetData, so a new candidate's ping time is ZTime(0) rather than the field's
    // default new ZTime().
    last_ping_sent  = new ZTime(0);
  }

  public void SetData(String Protocol, String Preference, String Username, String Password, String Type, String Network, String Generation, String Address, String Port)
  {
    c_protocol      = Protocol               ;
    c_preference    = Preference             ;
    c_username      = Username               ;
    c_password      = Password               ;
    c_type          = Type                   ;
    c_network       = Network                ;
    // Generation is the only field that gets parsed. A null or non-numeric value such as "abc"
    // becomes 0, so generation comparisons still work.
    try {c_generation = Integer.parseInt(Generation);} catch (Throwable e) {c_generation = 0;}
    c_address       = Address                ;
    c_port          = Port                   ;

    last_updated    = new ZTime();
  }

  public void Close()
  {
  }
}
