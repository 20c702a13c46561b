/*
 * Runs a background thread that tracks up to MAX_SESSIONS call sessions and turns incoming session
 * stanzas into session state changes. Call starts an outgoing session: it creates a JungleSession,
 * stores it and sends an initiate stanza through the callback. OnSession creates, accepts, updates
 * or ends the matching session for each incoming stanza and acknowledges the ones it handles. Main
 * keeps running CheckSessions, which drops sessions in the Terminated state. The semaphore guards
 * the sessions array, while each session's own semaphore guards its payload and candidate lists.
 */
package com.telnobex.jungle;

import com.telnobex.FastXml;
import com.telnobex.ZMutex;
import com.telnobex.ZThread;
import com.telnobex.ZTime;

import java.security.SecureRandom;
import java.util.Locale;

public class JungleManager extends ZThread
{
  public static final int MAX_SESSIONS = 50;
  /**
   * A null entry is a free slot. Lookups and Append scan the slots in index order.
   */
  public JungleSession     sessions[]     = new JungleSession [MAX_SESSIONS];
  public JungleCallback    callback;
  public boolean           terminate      = false;
  /**
   * Held while Call, OnSession and CheckSessions scan or change sessions. Accept and Terminate
   * look sessions up without holding it.
   */
  ZMutex            semaphore;
  private static final SecureRandom random = new SecureRandom(); // source of the session ids

  /**
   * With a null callback the constructor returns before Resume, so the thread never starts and
   * Call returns null. JungleVolume is static, so each new manager resets the volume.
   */
  public JungleManager(JungleCallback Callback)
  {
    super(5, "JungleManager");
    
    terminate     = false;
    semaphore     = new ZMutex();
    JungleSession.JungleVolume  = 100;

    if (Callback == null)
    {
      System.out.println("JungleManager()\tCallback is NULL!");
      return;
    }

    callback      = Callback;

    for (int i = 0; i<MAX_SESSIONS; ++i) sessions[i] = null;

    Resume();
  }
  
  public void MySleep(long S)
  {
    // S is divided by 1000 and slept in chunks of at most 500, with terminate checked between
    // chunks. Main passes 200000, which gives ss = 200 and a single Sleep(200).
    long ss = (S / 1000);
    while ((ss > 0) && !terminate)
    {
      Sleep((int) Math.min(ss, 500));
      ss -= 500;
    }
  }
  
  @Override
  public void Main()
  {
    // Each pass removes at most one terminated session, so three terminated sessions need three
    // passes to clear.
    while(!terminate)
    {
      CheckSessions();

      MySleep(200000);
    }
  }

  public JungleSession FindSessionByID(String session_id)
  {
    for (int i = 0; i<MAX_SESSIONS; ++i)
    {
      JungleSession s = sessions[i]; // read once: the manager may clear the slot meanwhile
      if (s != null && s.session_id.equals(session_id))
      {
        return(s);
      }
    }

    return(null);
  }
  
  /**
   * Call relies on this to refuse a second session to the same full JID.
   */
  public JungleSession FindSessionByRemoteJID(String full_jid)
  {
    for (int i = 0; i<MAX_SESSIONS; ++i)
    {
      JungleSession s = sessions[i];
      if ((s != null) && s.session_remote.equals(full_jid))
      {
        return(s);
      }
    }

    return(null);
  }

  /**
   * Fills the first free slot. When all MAX_SESSIONS slots are taken, the session is not stored
   * and nothing tells the caller.
   */
  public void Append(JungleSession session)
  {
    for (int i = 0; i<MAX_SESSIONS; ++i)
    {
      if (sessions[i] == null)
      {
        sessions[i] = session;
        return;
      }
    }
  }

  /**
   * Clears only the slot that holds this exact object, then closes it. A session that is not in
   * the array is not closed.
   */
  public void Remove(JungleSession session)
  {
    if (session != null)
    {
      for (int i = 0; i<MAX_SESSIONS; ++i)
      {
        if (sessions[i] == session)
        {
          sessions[i] = null;
          session.Close();
          return;
        }
      }
    }
  }

  public void CheckSessions()
  {
    semaphore.Wait();
    for (int i = 0; i<MAX_SESSIONS; ++i)
    {
      if (sessions[i] != null)
      {
        if ((sessions[i].state == JungleSession.State.Terminated))
        {
          JungleSession j = sessions[i];
          // The slot is cleared before Close so lookups stop seeing the session. The break then
          // ends the scan.
          sessions[i] = null;
          j.Close();
          break;
        }
      }
    }

    semaphore.Signal();
  }

  public void Close()
  {
    terminate = true;
    // Waiting for the thread first keeps CheckSessions from closing sessions while this loop does.
    // The slots stay filled afterwards.
    WaitForTermination();

    for (int i = 0; i<MAX_SESSIONS; ++i)
    {
      if (sessions[i] != null)
      {
        sessions[i].Close();
      }
    }
  }

  public boolean Accept(String Session_ID, String PrefCodec)
  {
    JungleSession jsession = FindSessionByID(Session_ID);

    if (jsession == null) return(false);

    return(jsession.Accept(PrefCodec));
  }
    
  public String Call(String To, String PrefCodec)
  {
    if (callback == null) return(null);

    if ((To == null) || (PrefCodec == null)) return(null);
    
    semaphore.Wait();
    String payload_xml;    
    
    // JungleSpeaker is static, so this reset affects every session, not only the new one.
    JungleSession.JungleSpeaker = 0;
    
    if (FindSessionByRemoteJID(To) != null)
    {
      semaphore.Signal();
      return(null);
    }
    
    byte[] buf  = new byte[256];
    // Only the first 8 digits are used. For example, "999" + "40381726" gives an 11-character
    // session id.
    for (int i = 0; i<64; ++i) buf[i] = (byte) (48 + random.nextInt(10));
    String session_id = "999" + new String(buf, 0, 8);
    
    // Reported before the session exists, so it fires even when the candidate check below fails.
    callback.onOutgoingCall(session_id, To);
    
    JungleSession jsession = new JungleSession(callback, session_id, callback.GetFullJID(), To);

    // Without a usable local candidate, the session is closed, never stored, and Call returns
    // null.
    if ((jsession.my_candidate == null) || (!jsession.my_candidate.IsOK()))
    {
      jsession.Close();
      semaphore.Signal();
      return(null);
    }
    
    jsession.pref_codec = PrefCodec;

    jsession.state = JungleSession.State.OutgoingWaitingRemoteAccept;
    Append(jsession);

    // The lock is released before the stanza is sent, so an accept handled by OnSession can
    // already find the stored session.
    semaphore.Signal();

    // An empty PrefCodec offers five speex bitrates plus CN and PCMU. Any other value offers only
    // that codec plus CN.
    if (PrefCodec.equals(""))
    {
      payload_xml  = "<description xmlns='http://www.google.com/session/phone'>"+
                     "<payload-type name='speex' id='98' bitrate='2150'/>" +
                     "<payload-type name='speex' id='98' bitrate='3950'/>" +
                     "<payload-type name='speex' id='98' bitrate='5950'/>" +
                     "<payload-type name='speex' id='98' bitrate='8000'/>" +
                     "<payload-type name='speex' id='98' bitrate='11000'/>" +
                     "<payload-type name='CN' id='13'/>" +
                     "<payload-type name='PCMU' id='0'/>" +
                     "</description>";
    }
    else
    {
      // Remote resources containing "/Talk." or "/gmail" get the preferred payload without a
      // bitrate attribute.
      if ((To.indexOf("/Talk.") > -1) || (To.indexOf("/gmail") > -1))
      {
        payload_xml = String.format((Locale)null, "<description xmlns='http://www.google.com/session/phone'><payload-type name='%s' id='%d'/><payload-type name='CN' id='13'/></description>", PrefCodec, JungleSession.CodecPayloadType(PrefCodec));
      }
      else
      {
        payload_xml = String.format((Locale)null, "<description xmlns='http://www.google.com/session/phone'><payload-type name='%s' id='%d' bitrate='%d'/><payload-type name='CN' id='13'/></description>", PrefCodec, JungleSession.CodecPayloadType(PrefCodec), JungleSession.CodecPayloadBitrate(PrefCodec));
      }
    }
    
    String session_xml = String.format((Locale)null, "<session id='%s' type='initiate' initiator='%s' xmlns='http://www.google.com/session'>%s</session>", session_id, jsession.session_initiator, payload_xml);

    // The returned session_id is the value Accept and Terminate expect.
    callback.IQSendSet(jsession.session_remote, session_xml);
    
    return(jsession.session_id);
  }
  
  public boolean Terminate(String Session_ID)
  {
    JungleSession jsession = FindSessionByID(Session_ID);

    if (jsession == null) return(false);

    return(jsession.Terminate(JungleSession.Code.EndedByLocalUser));
  }
  
  /**
   * These three setters write static JungleSession fields, so each change reaches every session,
   * including running ones.
   */
  public void SetVolume(int Volume)
  {
    JungleSession.JungleVolume = Volume;
  }
  
  public void SetSpeaker(int Speaker)
  {
    JungleSession.JungleSpeaker = Speaker;
  }
  
  public void SetSpeexMode(int Mode)
  {
    JungleSession.JungleSpeexMode = Mode;
  }

  /**
   * Stanzas with an empty type or id, unknown types, and types whose session is missing get no IQ
   * result.
   */
  public void OnSession(FastXml session_xml, String id, String from, String to)
  {
    String             type;

    type = session_xml.attr("type");

    if (type.length() < 1) return;

    String         session_id;

    session_id = session_xml.attr("id");

    if (session_id.length() < 1) return;

    semaphore.Wait();

    JungleSession jsession = FindSessionByID(session_id);

    // An initiate for an id already in use falls through to the end without a reply.
    if ((type.equals("initiate")) && (jsession == null))
    {
      String             session_initiator;
      FastXml            description_xml;
      String             name;

      session_initiator = session_xml.attr("initiator");

      description_xml   = session_xml.child("description");
      name              = description_xml.name();

      // Without a description child, the offer is dropped unacknowledged and no session is
      // created.
      if ((name.length() <= 0) || (!name.equals("description")))
      {
        semaphore.Signal();

        return;
      }

      FastXml x   = new FastXml();

      jsession    = new JungleSession(callback, session_id, session_initiator, from);

      jsession.semaphore.Wait();

      String pt_id     ;
      String pt_name   ;
      String pt_bitrate;

      // Each child of description becomes one remote payload, whatever its element name.
      while (description_xml.nextChild(x))
      {
        pt_id      = x.attr("id")     ;
        pt_name    = x.attr("name")   ;
        pt_bitrate = x.attr("bitrate");

        jsession.AppendHISCaps(new JunglePayload(pt_id, pt_name, pt_bitrate));
      }

      jsession.state = JungleSession.State.IncomingWaitingLocalAccept;

      Append(jsession);

      jsession.semaphore.Signal();

      // The stanza is acknowledged before the user is told about the call.
      callback.IQSendResult(id, from);
      callback.onIncomingCall(session_id, from);

    }
    else if ((type.equals("accept")) && (jsession != null))
    {
      // An accept counts only while the outgoing call is waiting for one. A repeated accept gets
      // no reply.
      if (jsession.state != JungleSession.State.OutgoingWaitingRemoteAccept)
      {
        semaphore.Signal();

        return;
      }

      FastXml            description_xml;
      String             name;

      description_xml = session_xml.child("description");
      name            = description_xml.name();

      if (name.equals("description"))
      {
        FastXml x   = new FastXml();

        jsession.semaphore.Wait();

        String pt_id     ;
        String pt_name   ;
        String pt_bitrate;

        while (description_xml.nextChild(x))
        {
          pt_id      = x.attr("id")     ;
          pt_name    = x.attr("name")   ;
          pt_bitrate = x.attr("bitrate");

          jsession.AppendHISCaps(new JunglePayload(pt_id, pt_name, pt_bitrate));
        }

        jsession.state              = JungleSession.State.OutgoingAccepted;
        // Sets last_rtp_received to the moment of acceptance, before media has started.
        jsession.last_rtp_received  = new ZTime();

        jsession.semaphore.Signal();

        callback.IQSendResult(id, from);
        callback.onOutgoingAccepted(session_id, from);

        // Media start runs while the manager semaphore is still held. If it fails, the session
        // ends with EndedByCannotStartRTP.
        if (!jsession.StartMediaStreams())
        {
          jsession.Terminate(JungleSession.Code.EndedByCannotStartRTP);
        }
      }
    }
    else if (((type.equals("candidates")) || (type.equals("transport-info"))) && ((jsession != null)))
    {
      // transport-info nests its candidates in a transport child, which the loop below reads
      // instead. If that child is missing, nothing is acknowledged.
      if (type.equals("transport-info"))
      {
        // <transport xmlns="http://www.google.com/transport/p2p">
        FastXml inner_session_xml = session_xml.child("transport");

        if (inner_session_xml.name().length() == 0)
        {
          semaphore.Signal();

          return;
        }

        session_xml = inner_session_xml;
      }

      FastXml            x;

      x = new FastXml();

      String network       ;
      String ctype         ;
     
      String protocol      ;
      String preference    ;
      String username      ;
      String password      ;
      String generation    ;
      int    generation_int;
      String address       ;
      String port          ;

      while (session_xml.nextChild(x))
      {
        network        = x.attr("network");
        ctype          = x.attr("type");

        protocol       = x.attr("protocol");
        preference     = x.attr("preference");
        username       = x.attr("username");
        password       = x.attr("password");
        generation     = x.attr("generation");
        generation_int = 0;
        address        = x.attr("address");
        port           = x.attr("port");

        try {generation_int = Integer.parseInt(generation);} catch (Throwable e) {}
        
        // Only udp candidates are stored. Others are skipped, but the stanza is still
        // acknowledged.
        if (protocol.equals("udp"))
        {
          jsession.semaphore.Wait();

          JungleHISCandidate his_candidate = jsession.FindHISCandidate(username);

          if (his_candidate != null)
          {
            // Candidates are matched by username and replaced only by a higher generation. With
            // generation 0 stored, an incoming "1" updates the candidate and resets it to
            // Untested, while an incoming "0" is ignored.
            if (his_candidate.c_generation < generation_int)
            {
              his_candidate.SetData(protocol, preference, username, password, ctype, network, generation, address, port);
              his_candidate.operational = JungleHISCandidate.State.Untested;
            }
          }
          else
          {
            JungleHISCandidate new_candidate = new JungleHISCandidate(protocol, preference, username, password, ctype, network, generation, address, port);

            jsession.AppendHISCandidate(new_candidate);
          }
          
          jsession.semaphore.Signal();
        }
      }

      callback.IQSendResult(id, from);

    }
    else if ((type.equals("terminate")) && (jsession != null))
    {
      // Both terminate and reject acknowledge the stanza first, then end the session with their
      // own code.
      callback.IQSendResult(id, from);
      jsession.Terminate(JungleSession.Code.EndedByRemoteUser, true);
    }
    else if ((type.equals("reject")) && (jsession != null))
    {
      callback.IQSendResult(id, from);
      jsession.Terminate(JungleSession.Code.EndedByRemoteRejected);
    }
    else if ((type.equals("redirect")) && (jsession != null))
    {
       // TO BE DONE
    }

    // The one unlock for every path that reaches the end. Each early return above releases the
    // lock itself.
    semaphore.Signal();
  }
}
