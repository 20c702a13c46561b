/*
 * Stores one offered payload type as the strings received and parses its id into rtp_payload_type.
 */
package com.telnobex.jungle;

public class JunglePayload
{
  public int                                    rtp_payload_type        ;
  public String                                 id                      ;
  public String                                 name                    ;
  public String                                 bitrate                 ;

  public JunglePayload(String _pt_id, String _pt_name, String _pt_bitrate)
  {
    id = _pt_id;
    // A missing or non-numeric id, such as "", gives -1.
    try {rtp_payload_type = Integer.parseInt(_pt_id);} catch (Throwable e) {rtp_payload_type = -1;}
    name = _pt_name;
    bitrate = _pt_bitrate;
  }

  public void Close()
  {
  }
}
