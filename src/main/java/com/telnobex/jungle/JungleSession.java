/*
 * Runs one call session on its own ZThread. The constructor binds a UDP socket through
 * UDPSTUNSocket and builds the local candidate with its local, STUN-mapped and relay addresses,
 * then calls Resume. Offers from the remote party are collected into fixed arrays through the
 * Append methods, and FindBestCodec and FindBestCandidate choose from them. Main polls every 100
 * ms: it re-announces the candidate, moves it from the local to the stun to the relay address
 * while no RTP arrives, and ends the call on timeouts. Terminate reports the end only once, and
 * Close stops the loop before releasing resources.
 */
package com.telnobex.jungle;

import com.telnobex.UDPSTUNSocket;
import com.telnobex.ZMutex;
import com.telnobex.ZThread;
import com.telnobex.ZTime;

import java.security.SecureRandom;
import java.util.Locale;

public class JungleSession extends ZThread
{
	/**
	 * All timing constants are in microseconds: MySleep divides by 1000 to get milliseconds, and
	 * Main compares them with MicroSecondsFrom values. So 5200000 is 5.2 s of RTP silence before
	 * the candidate switches to the relay address.
	 */
	public static final long DEFAULT_SWITCH_STUN_TURN = 5200000;
	/**
	 * After 2.5 s without RTP in an accepted state, the candidate switches to the stun address.
	 */
	public static final long DEFAULT_SWITCH_LOCAL_STUN = 2500000;
	/**
	 * After 25 s without RTP in an accepted or established state, the call ends with
	 * EndedByTransportFail.
	 */
	public static final long DEFAULT_PING_TIMEOUT = 25000000;
	/**
	 * A call still unanswered 40 s after session_created ends with a no-answer code.
	 */
	public static final long DEFAULT_SESSION_ANSWER = 40000000;
	/**
	 * Before the call is established, the candidate is re-announced every 0.5 s;
	 * DEFAULT_CANDIDATE_RESEND_INTERVAL2 stretches this to 4 s once it is established.
	 */
	public static final long DEFAULT_CANDIDATE_RESEND_INTERVAL1 = 500000;
	public static final long DEFAULT_CANDIDATE_RESEND_INTERVAL2 = 4000000;
	public static final long DEFAULT_CANDIDATE_PING_INTERVAL1 = 300000;
	public static final long DEFAULT_CANDIDATE_PING_INTERVAL2 = 1000000;
	public static final long DEFAULT_CANDIDATE_KEEPALIVE = 5000000;
	public static final long DEFAULT_CANDIDATE_CHECK_AVAIL = 1000000;
	public static final long DEFAULT_CANDIDATE_START_DELAY = 20000;
	/**
	 * Each Main pass sleeps 100 ms.
	 */
	public static final long DEFAULT_TIME_SLICE = 100000;
	/**
	 * These are capacities of the remote arrays; the Append methods silently drop entries beyond
	 * 10.
	 */
	public static final int MAX_CANDIDATES = 10;
	public static final int MAX_PAYLOADS = 10;

	/**
	 * Read by CodecPayloadBitrate: modes 0, 1, 2, 4 and 5 map to speex bitrates, and the default
	 * of 4 gives 8000.
	 */
	public static int JungleSpeexMode = 4;
	public static int JungleVolume = 100;
	public static int JungleSpeaker = 0;
	/**
	 * Static, so it is shared by every session; StartMediaStreams overwrites it for each call.
	 */
	public static int JungleRTPVersion = 2;

	// source of the random candidate credentials
	private static final SecureRandom random = new SecureRandom();

	/**
	 * The Append methods fill the first free slot, so within this class the filled entries form a
	 * prefix. The Find methods loop only up to the count and rely on that.
	 */
	public JunglePayload[] his_caps = new JunglePayload[MAX_PAYLOADS];  // caps sent by remote party
	public JungleHISCandidate[] his_candidates = new JungleHISCandidate[MAX_CANDIDATES]; // NAT candidates sent by remote party
	/**
	 * This flag stops Main and cuts MySleep short. It is volatile because Close sets it from
	 * another thread while the loop reads it.
	 */
	public volatile boolean terminate = false;
	/**
	 * Written by Accept and Terminate and read on each Main pass, so it is volatile.
	 */
	public volatile JungleSession.State state;
	public String session_initiator, session_remote, session_id;
	public ZTime session_created;
	public ZTime session_begin;
	public String pref_codec;
	/**
	 * Reset in the constructor and in Accept. Main measures the RTP silence from this time for the
	 * switch and timeout checks.
	 */
	public ZTime last_rtp_received;
	public ZMutex semaphore;

	public XPlayer player;
	public XRecorder recorder;
	public JungleHISCandidate current_candidate;
	public JunglePayload best_codec;
	public UDPSTUNSocket rtp_socket;
	public JungleMYCandidate my_candidate;
	public JungleCallback callback;

	JungleSession(JungleCallback Callback, String SessionID, String Initiator, String Remote) {
		super(5, "JungleSession");
		int i;

		state = JungleSession.State.Init;
		session_initiator = Initiator;
		session_remote =  Remote;
		session_id =  SessionID;
		session_created = new ZTime();
		session_begin = new ZTime(0);
		last_rtp_received = new ZTime();
		semaphore = new ZMutex();

		player = null;
		recorder = null;
		current_candidate = null;
		best_codec = null;
		rtp_socket = null;
		my_candidate = null;
		callback = Callback;

		for (i = 0; i < MAX_PAYLOADS; ++i) {
			his_caps[i] = null;
		}

		for (i = 0; i < MAX_CANDIDATES; ++i) {
			his_candidates[i] = null;
		}

		// With a null callback no socket or candidate is made and Resume is not called; if the
		// loop ever ran, it would break at once because my_candidate is null.
		if(callback != null) {
			// create nat punching candidate and bind rtp port
			rtp_socket = new UDPSTUNSocket(callback.GetNetworkConnection());
			// If binding fails, the call ends without sending a stanza, since nothing has been
			// negotiated yet. Resume still runs, so Main sees Terminated and idles until Close.
			if(!rtp_socket.isConnected()) {
				Terminate(Code.EndedByInitFailed, true);
				this.Resume();
				return;
			}

			String address_local = rtp_socket.GetInterfaceAddressAddress();
			String port_local = rtp_socket.GetInterfaceAddressPort();
			String type_local = "local";

			String address_stunned = rtp_socket.GetLocalAddressAddress();
			String port_stunned = rtp_socket.GetLocalAddressPort();
			String type_stunned = "stun";

			String address_turnned, port_turnned, type_turnned;
			// If TURN fails, the relay fields copy the stun ones, so the later relay switch
			// re-announces the stun address.
			if(rtp_socket.ConnectTURN()) {
				address_turnned = rtp_socket.GetTurnMappedAddressAddress();
				port_turnned = rtp_socket.GetTurnMappedAddressPort();
				type_turnned = "relay";
			} else {
				address_turnned = address_stunned;
				port_turnned = port_stunned;
				type_turnned = type_stunned;
			}
			rtp_socket.SetTimeout((int) DEFAULT_CANDIDATE_CHECK_AVAIL);

			// The candidate is first announced with the local interface address; Main later swaps
			// in the stun and relay values kept in the extra fields.
			my_candidate = new JungleMYCandidate(
						address_local, port_local, "udp", "1",
						type_local, "0", "0");
			if(!my_candidate.IsOK()) {
				Terminate(Code.EndedByInitFailed, true);
				this.Resume();
				return;
			}
			my_candidate.address_turnned = address_turnned;
			my_candidate.port_turnned = port_turnned;
			my_candidate.type_turnned = type_turnned;
			my_candidate.address_stunned = address_stunned;
			my_candidate.port_stunned = port_stunned;
			my_candidate.type_stunned = type_stunned;

			last_rtp_received = new ZTime();
			this.Resume();			
		}
	}
	
	/**
	 * Sleeps in chunks of at most 500 ms, so a set terminate flag is noticed within half a second.
	 * For example, 1200000 µs gives 1200 ms, slept as 500, 500 and 200 ms.
	 */
	public void MySleep (long micros) {
		long sleep = micros / 1000;
		while(sleep > 0 && !terminate) {
			Sleep((int) Math.min(sleep, 500));
			sleep -=500;
		} 
	}

	/**
	 * Stops and joins the loop first, so Main no longer touches the candidate or socket while they
	 * are being closed; the socket is closed last.
	 */
	public void Close() {
		int i = 0;
		terminate = true;
		WaitForTermination();

		if (recorder != null) recorder.Close();
		if (player != null) player.Close();
		if (my_candidate != null) my_candidate.Close();
		for (i = 0; i < MAX_PAYLOADS; ++i)
			if (his_caps[i] != null) his_caps[i].Close();
		for (i = 0; i < MAX_CANDIDATES; ++i)
			if (his_candidates[i] != null) his_candidates[i].Close();
		if (rtp_socket != null) rtp_socket.Close();
	}

	public void AppendHISCaps(JunglePayload HIS) {
		for (int i = 0; i < MAX_PAYLOADS; ++i) {
			if (his_caps[i] == null) {
				his_caps[i] = HIS;
				break;
			}
		}
	}

	public void AppendHISCandidate(JungleHISCandidate HIS) {
		for (int i = 0; i < MAX_CANDIDATES; ++i) {
			if (his_candidates[i] == null) {
				his_candidates[i] = HIS;
				break;
			}
		}
	}

	public int GetHISCapsNum() {
		int i = 0, n = 0;

		for (i = 0; i < MAX_PAYLOADS; ++i)
			if (his_caps[i] != null)
				n++;

		return n;
	}

	public int GetHISCandidatesNum() {
		int i = 0, n = 0;
		for (i = 0; i < MAX_CANDIDATES; ++i)
			if (his_candidates[i] != null)
				n++;

		return n;
	}

	/**
	 * Each text equals the enum constant's name and is passed to onReleasedCall.
	 */
	public static String GetReleaseText(Code ReleaseCode) {
		String result;
		switch(ReleaseCode) {
		case EndedByLocalUser: result = "EndedByLocalUser" ; break;
		case EndedByRemoteUser: result = "EndedByRemoteUser" ; break;
		case EndedByRemoteRejected: result = "EndedByRemoteRejected" ; break;
		case EndedByTransportFail: result = "EndedByTransportFail" ; break;
		case EndedByLocalNoAnswer: result = "EndedByLocalNoAnswer" ; break;
		case EndedByRemoteNoAnswer: result = "EndedByRemoteNoAnswer" ; break;
		case EndedByCannotStartRTP: result = "EndedByCannotStartRTP" ; break;
		case EndedByInitFailed: result = "EndedByInitFailed" ; break;
		default: result = "EndedByUnknown" ;
		}
		return result;
	}

	public boolean IsRunning() {
		return !terminate;
	}

	/**
	 * Exact string matches on protocol, address and port; returns the first match in array order,
	 * or null.
	 */
	public JungleHISCandidate FindHISCandidate(String Protocol, String Address, String Port)
	{
		int i;
		int j = GetHISCandidatesNum();
		for(i = 0; i < j; ++i) {
			if(his_candidates[i] != null &&
				his_candidates[i].c_protocol.equals(Protocol) &&
				his_candidates[i].c_address.equals(Address) &&
				his_candidates[i].c_port.equals(Port))
			{
				return his_candidates[i];
			}
		}
		return null;
	}

	public JungleHISCandidate FindHISCandidate(String Username)
	{
		int i;
		int j = GetHISCandidatesNum();
		for(i = 0; i < j; ++i) {
			if(his_candidates[i] != null &&
				his_candidates[i].c_username.equals(Username))
			{
				return his_candidates[i];
			}
		}
		return null;
	}

	/**
	 * Needs pref_codec to be non-null, since equals is called on it. A preference pass runs first,
	 * then a fixed priority order, then a PCMU fallback.
	 */
	public JunglePayload FindBestCodec ()
	{
		int i = 0;
		int num = GetHISCapsNum(); //broj elemenata u poljima capability

		// With a preference set, the first entry in array order that qualifies wins, not the
		// lowest bitrate. For caps [speex 98 8000, speex 98 2150] with preference speex, the 8000
		// entry is returned. Speex entries whose id is not 98 are skipped in this pass only.
		if(!(pref_codec.equals(""))) {
			for(i = 0; i < num; ++i ) {
				// skip speex payloads whose id is not 98
				if(his_caps[i].name.equals("speex")
					&& !his_caps[i].id.equals("98")
					) {
					continue;
				}
				if (his_caps[i].name.equals("speex") && pref_codec.equals("speex") && his_caps[i].bitrate.equals("2150"))
					return his_caps[i];
				if (his_caps[i].name.equals("speex") && pref_codec.equals("speex") && his_caps[i].bitrate.equals("3950"))
					return his_caps[i];
				if (his_caps[i].name.equals("speex") && pref_codec.equals("speex") && his_caps[i].bitrate.equals("5950"))
					return his_caps[i];
				if (his_caps[i].name.equals("speex") && pref_codec.equals("speex") && his_caps[i].bitrate.equals("8000"))
					return his_caps[i];
				if (his_caps[i].name.equals("speex") && pref_codec.equals("speex") && his_caps[i].bitrate.equals("11000"))
					return his_caps[i];
				if (his_caps[i].name.equals(pref_codec))
					return his_caps[i];
			}
		}

		// The priority pass ignores the id and tries each speex bitrate from lowest to highest,
		// then PCMU, each in its own full scan.
		for(i = 0; i < num; ++i ) { // kao prioritet: speex 2150, speex 3950, speex 5950, speex 8000, speex 11000, pcmu
			if (his_caps[i].name.equals("speex") && his_caps[i].bitrate.equals("2150"))
				return his_caps[i];
		}
		for(i = 0; i < num; ++i ) {
			if (his_caps[i].name.equals("speex") && his_caps[i].bitrate.equals("3950"))
				return his_caps[i];
		}
		for(i = 0; i < num; ++i ) {
			if (his_caps[i].name.equals("speex") && his_caps[i].bitrate.equals("5950"))
				return his_caps[i];
		}
		for(i = 0; i < num; ++i ) {
			if (his_caps[i].name.equals("speex") && his_caps[i].bitrate.equals("8000"))
				return his_caps[i];
		}
		for(i = 0; i < num; ++i ) {
			if (his_caps[i].name.equals("speex") && his_caps[i].bitrate.equals("11000"))
				return his_caps[i];
		}
		for(i = 0; i < num; ++i ) {
			if (his_caps[i].name.equals("PCMU"))
				return his_caps[i];
		}

		// If nothing matched, a PCMU payload is appended and searched for with a fresh count. When
		// the array is already full the append is dropped and the method returns null.
		AppendHISCaps(new JunglePayload("0", "PCMU", "8000"));
		for(i = 0; i < GetHISCapsNum(); ++i ) {
			if (his_caps[i].name.equals("PCMU"))
				return his_caps[i];
		}

		return null;
	}

	/**
	 * Only TestedOK udp candidates count. Private local addresses come first, then public local,
	 * then public stun, then public relay. For example, a tested stun candidate loses to a tested
	 * local one at any array position.
	 */
	public JungleHISCandidate FindBestCandidate()
	{
		int i;
		int j = GetHISCandidatesNum();

		if(j < 1)
			return null;

		// find local rfc1918 expected in local IP nets
		for(i = 0; i < j; ++i) {
			if(his_candidates[i].operational == JungleHISCandidate.State.TestedOK &&
				UDPSTUNSocket.IsRFC1918(his_candidates[i].c_address) &&
				his_candidates[i].c_type.equals("local") &&
				his_candidates[i].c_protocol.equals("udp") )
			{
				return his_candidates[i];
			}
		}

		// find first local public IP, expected in broadband/UMTS/dialup
		for(i = 0; i < j; ++i) {
			if(his_candidates[i].operational == JungleHISCandidate.State.TestedOK &&
				!UDPSTUNSocket.IsRFC1918(his_candidates[i].c_address) &&
				his_candidates[i].c_type.equals("local") &&
				his_candidates[i].c_protocol.equals("udp") )
			{
				return his_candidates[i];
			}
		}

		// find stun relayed, expected in bridano
		for(i = 0; i < j; ++i) {
			if(his_candidates[i].operational == JungleHISCandidate.State.TestedOK &&
				!UDPSTUNSocket.IsRFC1918(his_candidates[i].c_address) &&
				his_candidates[i].c_type.equals("stun") &&
				his_candidates[i].c_protocol.equals("udp") )
			{
				return his_candidates[i];
			}
		}

		// find turn relayed, last option that makes it work
		for(i = 0; i < j; ++i) {
			if(his_candidates[i].operational == JungleHISCandidate.State.TestedOK &&
				!UDPSTUNSocket.IsRFC1918(his_candidates[i].c_address) &&
				his_candidates[i].c_type.equals("relay") &&
				his_candidates[i].c_protocol.equals("udp") )
			{
				return his_candidates[i];
			}
		}
		return null;
	}

	/**
	 * indexOf > 0 requires the marker after position 0 of the remote id; a match selects RTP
	 * version 3, otherwise 2. The value is static, so it affects all sessions.
	 */
	public boolean StartMediaStreams() {
		if(session_remote.indexOf("/bridano") > 0 || session_remote.indexOf("/TelnoBex") > 0) // the other party is talking using Bridano or TelnoBex
			SetRTPVersion(3);
		else
			SetRTPVersion(2);

		// Returns false before the player and recorder are made if no codec can be chosen; they
		// are created only after best_codec is set.
		best_codec = FindBestCodec();
		if(best_codec == null) {
			return false;
		}
		// initiate media engine
		player = new XPlayer(this);
		recorder = new XRecorder(this);
		return true;
	}

	/**
	 * pref_codec must be stored before StartMediaStreams, because FindBestCodec reads it. On
	 * failure no accept is sent and the state stays unchanged, so Main later ends the call with
	 * EndedByLocalNoAnswer after 40 s if it is still waiting.
	 */
	public boolean Accept(String PrefCodec) { // accept from local user
		callback.onIncomingAccepted(session_id, session_remote);
		pref_codec = PrefCodec;
		if (!StartMediaStreams())
			return false;

		last_rtp_received = new ZTime();
		String payload;

		// An empty preference offers every supported payload; otherwise only the preferred one
		// plus CN is sent.
		if(PrefCodec.equals(""))
			payload = "<description xmlns='http://www.google.com/session/phone'>" +
					"<payload-type name='speex' id='98' bitrate='2150'/>" +
					"<payload-type name='speex' id='98' bitrate='3950'/>" +
					"<payload-type name='speex' id='98' bitrate='5950'/>" +
					"<payload-type name='speex' id='98' bitrate='8000'/>" +
					"<payload-type name='speex' id='98' bitrate='11000'/>" +
					"<payload-type name='CN' id='13'/>" +
					"<payload-type name='PCMU' id='0'/>" +
					"</description>";
		else {
			// Google Talk initiators get the payload without clockrate and bitrate
			if(session_initiator.indexOf("/Talk.") > -1) {
				// A null Locale formats %d without localization, keeping the digits plain in the
				// XML.
				payload = String.format( (Locale) null,
						"<description xmlns='http://www.google.com/session/phone'>" +
						"<payload-type id='%d' name='%s'/>" +
						"<payload-type name='CN' id='13'/>" +
						"</description>",
						CodecPayloadType(PrefCodec),
						PrefCodec
					);
			} else {
				// For example, speex with JungleSpeexMode 4 gives id 98 and bitrate 8000.
				payload = String.format( (Locale) null,
						"<description xmlns='http://www.google.com/session/phone'>" +
						"<payload-type id='%d' name='%s' clockrate='8000' bitrate='%d' />" +
						"<payload-type name='CN' id='13'/>" +
						"</description>",
						CodecPayloadType(PrefCodec),
						PrefCodec,
						CodecPayloadBitrate(PrefCodec)
					);
			}
		}

		String session = String.format( (Locale) null,
				"<session id='%s' type='accept' initiator='%s' xmlns='http://www.google.com/session'>" +
				"%s" +
				"</session>",
				session_id,
				session_initiator,
				payload
			);
		callback.IQSendSet(session_remote, session);
		// The state changes only after the accept stanza is sent; from here Main applies the
		// silence-based address switches.
		state = JungleSession.State.IncomingAccepted;
		return true;
	}

	public boolean Terminate(Code ReleaseCode) {
		return Terminate(ReleaseCode, false);
	}

	/**
	 * Synchronized, with Terminated checked first, so only the first caller sends the stanza and
	 * reports the release; later calls return false. Duration is whole seconds since
	 * session_begin, or 0 if begin is still the zero time from the constructor; 90.7 s reports 90.
	 */
	public synchronized boolean Terminate(Code ReleaseCode, boolean SkipSendingTerminateStanza) {
		ZTime curtime = new ZTime();

		if(state == JungleSession.State.Terminated) {
			return false;
		}
		else {
			int duration;
			if(session_begin.Int64() > 0 )
				duration = (int)(curtime.MicroSecondsFrom(session_begin).Int64() / 1000000);
			else
				duration = 0;

			if(!SkipSendingTerminateStanza) {
				String session = String.format( (Locale) null,
						"<session type='terminate' id='%s' xmlns='http://www.google.com/session' initiator='%s'/>",
						session_id,
						session_initiator );
				callback.IQSendSet(session_remote, session);
			}

			callback.onReleasedCall(session_id, session_remote, GetReleaseText(ReleaseCode), duration);
			// The state is set only after the callback returns, all while the lock is held.
			state = JungleSession.State.Terminated;
			return true;
		}
	}

	/**
	 * An unknown name returns 0, the same as PCMU.
	 */
	public static int CodecPayloadType(String jingle_codec) {
		if (jingle_codec.equals("GSM")) return 3;
		if (jingle_codec.equals("iLBC")) return 102;
		if (jingle_codec.equals("speex")) return 98;
		if (jingle_codec.equals("PCMU")) return 0;
		if (jingle_codec.equals("PCMA")) return 8;
		return 0; //default
	}

	/**
	 * A speex mode outside 0, 1, 2, 4 and 5 falls through to the 64000 default.
	 */
	public static int CodecPayloadBitrate(String jingle_codec) {
		if (jingle_codec.equals("GSM")) return 13300;
		if (jingle_codec.equals("iLBC")) return 13300;
		if (jingle_codec.equals("speex") && JungleSpeexMode == 0) return 2150;
		if (jingle_codec.equals("speex") && JungleSpeexMode == 1) return 3950;
		if (jingle_codec.equals("speex") && JungleSpeexMode == 2) return 5950;
		if (jingle_codec.equals("speex") && JungleSpeexMode == 4) return 8000;
		if (jingle_codec.equals("speex") && JungleSpeexMode == 5) return 11000;
		if (jingle_codec.equals("PCMU")) return 64000;
		if (jingle_codec.equals("PCMA")) return 64000;
		return 64000; //default
	}

	/**
	 * Each pass checks the timeouts in a fixed order, sends the candidate if it is due, then
	 * sleeps one slice. A break from any timeout ends the thread.
	 */
	public void Main() {
		while(!terminate)
		{
			// After termination the loop does not exit but idles until Close sets terminate.
			if(state == JungleSession.State.Terminated)
			{
				MySleep(DEFAULT_TIME_SLICE);
				continue;
			}
			// A single copy is taken so that every check in this pass measures from the same time.
			ZTime last_rtp_received_ = this.last_rtp_received;
			ZTime curtime = new ZTime();

			// no activity, no candidate - end call
			if(my_candidate == null)
				break;

			// timout after last rtp received
			if(curtime.MicroSecondsFrom(last_rtp_received_).Int64() >= DEFAULT_PING_TIMEOUT &&
				(state == JungleSession.State.OutgoingEstablished
					|| state == JungleSession.State.IncomingEstablished
					|| state == JungleSession.State.OutgoingAccepted
					|| state == JungleSession.State.IncomingAccepted)
				)
			{
				Terminate(Code.EndedByTransportFail);
				break;
			}

			// timeout after last rtp received, switch from local to stun address
			if(curtime.MicroSecondsFrom(last_rtp_received_).Int64() >= DEFAULT_SWITCH_LOCAL_STUN &&
				!my_candidate.address_stunned.equals("") &&
				(state == JungleSession.State.OutgoingAccepted
					|| state == JungleSession.State.IncomingAccepted)
				) {

				my_candidate.c_address = my_candidate.address_stunned;
				my_candidate.c_port = my_candidate.port_stunned;
				my_candidate.c_type = my_candidate.type_stunned;
				my_candidate.c_generation++;

				// Only the first 64 bytes get random digits; the username takes 12 digits from
				// offset 0 and the password 12 from offset 16.
				byte[] buf = new byte[256];
				for(int j = 0; j < 64; j += 1) {
					buf[j] = (byte)(random.nextInt(10) + '0');
				}
				my_candidate.c_username = "USER" + new String(buf, 0, 12);
				my_candidate.c_password = "PASS" + new String(buf, 16, 12);
				my_candidate.address_stunned = "";
			}

			// timeout after last rtp received, switch from stun to turn address
			if(curtime.MicroSecondsFrom(last_rtp_received_).Int64() >= DEFAULT_SWITCH_STUN_TURN &&
				!my_candidate.address_turnned.equals("") &&
				(state == JungleSession.State.OutgoingAccepted
					|| state == JungleSession.State.IncomingAccepted)
				) {

				my_candidate.c_address = my_candidate.address_turnned;
				my_candidate.c_port = my_candidate.port_turnned;
				my_candidate.c_type = my_candidate.type_turnned;
				my_candidate.c_generation++;

				byte[] buf = new byte[256];
				for(int j = 0; j < 64; j += 1) {
					buf[j] = (byte)(random.nextInt(10) + '0');
				}
				my_candidate.c_username = "USER" + new String(buf, 0, 12);
				my_candidate.c_password = "PASS" + new String(buf, 16, 12);
				my_candidate.address_turnned = "";
			}

			// timeout after session_create - still not accepted by remote user
			if(curtime.MicroSecondsFrom(session_created).Int64() >= DEFAULT_SESSION_ANSWER &&
				state == JungleSession.State.OutgoingWaitingRemoteAccept)
			{
				Terminate(Code.EndedByRemoteNoAnswer);
				break;
			}

			// timeout after session_create - still not accepted by local user
			if(curtime.MicroSecondsFrom(session_created).Int64() >= DEFAULT_SESSION_ANSWER &&
				(state == JungleSession.State.IncomingWaitingLocalAccept ||
					state == JungleSession.State.Init))
			{
				Terminate(Code.EndedByLocalNoAnswer);
				break;
			}

			// send CANDIDATE packet
			if( ((state == JungleSession.State.IncomingEstablished
				|| state == JungleSession.State.OutgoingEstablished)
				&&  curtime.MicroSecondsFrom(my_candidate.last_announced).Int64() >= DEFAULT_CANDIDATE_RESEND_INTERVAL2)
				||
				(state != JungleSession.State.IncomingEstablished
				 && state != JungleSession.State.OutgoingEstablished
				 && curtime.MicroSecondsFrom(my_candidate.last_announced).Int64() >= DEFAULT_CANDIDATE_RESEND_INTERVAL1)
				)
			{
				my_candidate.last_announced = curtime;
				String session = String.format(
						(Locale) null,
						"<session xmlns='http://www.google.com/session' id='%s' type='candidates' initiator='%s'>" +
						"<candidate name='rtp' protocol='%s' preference='%s' " +
						"username='%s' password='%s' type='%s' network='%s' " +
						"generation='%d' address='%s' port='%s'/>" +
						"</session>",
						session_id,
						session_initiator,
						my_candidate.c_protocol,
						my_candidate.c_preference,
						my_candidate.c_username,
						my_candidate.c_password,
						my_candidate.c_type,
						my_candidate.c_network,
						my_candidate.c_generation,
						my_candidate.c_address,
						my_candidate.c_port
						);
				callback.IQSendSet(session_remote, session);
			}
			MySleep(DEFAULT_TIME_SLICE);
		}
		// Also set after a break, so IsRunning reports false however the loop ended.
		terminate = true;
	}


	/**
	 * Passed to Terminate; GetReleaseText turns each value into the text given to onReleasedCall.
	 */
	enum Code {
		EndedByLocalUser, EndedByRemoteUser, EndedByRemoteRejected, 
		EndedByTransportFail, EndedByLocalNoAnswer, EndedByRemoteNoAnswer, 
		EndedByCannotStartRTP, EndedByInitFailed
	}

	/**
	 * In this class, Terminated is never left once set, and Main idles in it.
	 */
	enum State {
		Init, IncomingWaitingLocalAccept, OutgoingWaitingRemoteAccept, 
		IncomingAccepted, OutgoingAccepted, IncomingEstablished, OutgoingEstablished, 
		Terminated
	}
	
	/**
	 * Writes the static field, so the change applies to every session.
	 */
	void SetRTPVersion(int version) {
		JungleRTPVersion = version;
	}
}
