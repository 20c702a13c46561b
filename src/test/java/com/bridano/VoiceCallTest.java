/*
 * Voice calls between the app and a Party named bob, in both directions. Helpers read call state
 * from the contact bubble keyed by bob's full JID and treat a non-zero player sequence as proof
 * that media was decoded. The first test makes a call, checks media and candidate counting and
 * hangs up from the bubble. The second accepts a call from the bubble and lets bob end it. The
 * third rejects a call with the hang-up icon.
 */
package com.bridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnobex.jungle.JungleSession;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest
{
	@After
	public void tearDown()
	{
		Host.shutdown();
	}

	// the contact bubble under Key reads Prefix...
	static boolean shows(Bridano App, String Key, String Prefix)
	{
		BubbleBar bubble = App.contact_bubbles._bubbles.get(Key);
		return bubble != null && bubble.textview.getText().toString().startsWith(Prefix);
	}

	static boolean decodes(JungleSession Session)
	{
		// Null-safe at each step, so a session that has not started yet counts as not decoding.
		return Session != null && Session.player != null && Session.player.sequence != 0;
	}

	static BubbleBar bubble(Bridano App, String Key)
	{
		return App.contact_bubbles._bubbles.get(Key);
	}

	// alice logged in, with bob's Party online
	static Bridano alice()
	{
		Bridano app = ContactsTest.alice();
		assertTrue(Host.runUntil(() -> Host.contacts(app).toString().contains("Bob [jabber_online]"), 10000));
		return app;
	}

	// bob calls alice, and her screen shows the incoming call; the session id
	static String incoming(Party Bob, Bridano App)
	{
		String id = Bob.jungle.Call(Host.service().GetFullJID(), "");
		// The ringing bubble is keyed by bob's full JID, resource "peer" included.
		assertTrue("rings", Host.runUntil(() -> shows(App, "bob@localhost/peer", "Incoming call from:"), 15000));
		return id;
	}

	@Test
	public void anOutgoingCallIsAcceptedCarriesMediaBothWaysAndIsHungUp() throws Exception
	{
		Party bob = new Party("bob");
		Bridano app = alice();
		Screen.action(app, "bob@localhost", "Call");
		assertTrue("rings", Host.runUntil(() -> bob.incoming != null, 15000));
		bob.jungle.Accept(bob.incoming, "");
		// Looks up alice's own session by bob's full JID, so both ends can be checked for decoded
		// frames.
		JungleSession mine = Host.service().jungle.FindSessionByRemoteJID("bob@localhost/peer");
		assertTrue("talking", Host.runUntil(() -> shows(app, "bob@localhost/peer", "Talking to:"), 20000));
		assertTrue("frames both ways", Host.runUntil(() -> decodes(mine) && decodes(bob.session()), 10000));
		// However often bob sends his one candidate, it must be counted exactly once.
		assertEquals("bob's candidate, announced again and again, is kept once", 1, mine.GetHISCandidatesNum());

		// a candidate without its generation is taken as generation 0
		Peer other = new Peer("carol");
		// A third peer sends, into alice's session id and initiator, one new candidate without a
		// generation attribute; once it is answered the count must go from 1 to 2.
		other.send("<iq type='set' to='" + Host.service().GetFullJID() + "' id='cand9'><session xmlns='http://www.google.com/session' id='"
				+ mine.session_id + "' type='candidates' initiator='" + mine.session_initiator + "'><candidate name='rtp' protocol='udp' preference='1'"
				+ " username='abcdefghijklmnop' password='x' type='local' network='0' address='127.0.0.1' port='9'/></session></iq>");
		other.await(x -> x.attr("id").equals("cand9") && x.attr("type").equals("result"), 5000);
		assertEquals(2, mine.GetHISCandidatesNum());
		other.close();

		// Clicking the bubble during a call hangs up, which bob sees as a released session.
		bubble(app, "bob@localhost/peer").textview.performClick();
		assertTrue("hung up", Host.runUntil(() -> bob.released != null, 10000));
		bob.close();
	}

	@Test
	public void anIncomingCallIsAcceptedOnItsBubbleAndEndedByTheOtherParty() throws Exception
	{
		Party bob = new Party("bob");
		Bridano app = alice();
		String id = incoming(bob, app);
		bubble(app, "bob@localhost/peer").textview.performClick();
		// Both ends must agree: alice's bubble reads "Talking to:" and bob has the same session id
		// established.
		assertTrue("talking", Host.runUntil(() -> shows(app, "bob@localhost/peer", "Talking to:") && id.equals(bob.established), 20000));

		bob.jungle.Terminate(id);
		// Once bob ends the call, the bubble under the bare JID reports it and alice's session
		// must be gone within 5 s.
		assertTrue("ended", Host.runUntil(() -> shows(app, "bob@localhost", "Call terminated with"), 10000));
		assertTrue(Host.runUntil(() -> Host.service().jungle.FindSessionByID(id) == null, 5000));
		bob.close();
	}

	@Test
	public void anIncomingCallRejectedWithTheHangUpIconEndsTheCallersSession() throws Exception
	{
		Party bob = new Party("bob");
		Bridano app = alice();
		String id = incoming(bob, app);
		LayoutsTest.reading(bubble(app, "bob@localhost/peer"), "End").performClick();
		assertTrue("rejected", Host.runUntil(() -> bob.released != null, 10000));
		// Bob's session was never established and must be removed on his side too.
		assertTrue(bob.established == null && Host.runUntil(() -> bob.jungle.FindSessionByID(id) == null, 5000));
		bob.close();
	}
}
