/*
 * Plays the other side of a voice call against the app. A background thread reads the peer's
 * stanzas, acknowledges each session IQ and passes it to JungleManager, which calls back into the
 * methods here. Those callbacks record call ids and the release reason in volatile fields that the
 * test thread reads, and they send outgoing session IQs through the same Peer.
 */
package com.bridano;

import com.telnobex.FastXml;
import com.telnobex.ZConnection;
import com.telnobex.jungle.JungleCallback;
import com.telnobex.jungle.JungleManager;
import com.telnobex.jungle.JungleSession;

// The other party of a voice call: the project's own Jingle code (JungleManager, JungleSession, XPlayer,
// XRecorder) on a second stubs/ account, its session IQs carried by a Peer
public class Party implements JungleCallback
{
	final Peer peer;
	final ZConnection netcon;
	final JungleManager jungle;
	/**
	 * Set by the test thread and read by the reader thread. With no stanza arriving, that thread
	 * checks it at least every 100 ms.
	 */
	volatile boolean closed = false;
	volatile String incoming = null, established = null, released = null;
	int iq = 0;

	public Party(String User) throws Exception
	{
		peer = new Peer(User);
		peer.send("<presence/>");
		netcon = new ZConnection(Host.app(), false);
		netcon.SetStun("stun.chatgate.example", "19302");
		jungle = new JungleManager(this);
		new Thread("Party") {
			public void run() {
				while (!closed) {
					FastXml x = peer.next(100);
					// Stanzas without a session child are consumed and dropped.
					FastXml session = x == null ? null : x.child("session");
					if (session != null && session.attr("xmlns").equals("http://www.google.com/session")) {
						// The result is sent before the session is handled, so the sender gets its
						// acknowledgement whatever JungleManager does next.
						peer.send("<iq type='result' to='" + x.attr("from") + "' id='" + x.attr("id") + "'/>");
						jungle.OnSession(session, x.attr("id"), x.attr("from"), x.attr("to"));
					}
				}
			}
		}.start();
	}

	public JungleSession session()
	{
		// Prefers the established call id and falls back to the incoming one.
		return jungle.FindSessionByID(established != null ? established : incoming);
	}

	public void close()
	{
		closed = true;
		jungle.Close();
		peer.close();
	}

	public ZConnection GetNetworkConnection() { return netcon; }
	public String GetFullJID() { return peer.jid; }
	public void onOutgoingCall(String Id, String Remote) { }
	public void onIncomingCall(String Id, String From) { incoming = Id; }
	public void onOutgoingAccepted(String Id, String From) { }
	public void onIncomingAccepted(String Id, String From) { }
	public void onOutgoingEstablished(String Id, String From) { established = Id; }
	public void onIncomingEstablished(String Id, String From) { established = Id; }
	public void onReleasedCall(String Id, String From, String Reason, int Code) { released = Reason; }
	public void onInterrupt(String Id, String From) { }
	/**
	 * Ids run party1, party2 and so on, one per set IQ sent.
	 */
	public void IQSendSet(String To, String Payload) { peer.send("<iq type='set' to='" + To + "' id='party" + (++iq) + "'>" + Payload + "</iq>"); }
	public void IQSendResult(String Id, String To) { peer.send("<iq type='result' to='" + To + "' id='" + Id + "'/>"); }
}
