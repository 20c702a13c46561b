package com.bridano;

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

	static boolean talking(Bridano App, String Jid)
	{
		BubbleBar bubble = App.contact_bubbles._bubbles.get(Jid);
		return bubble != null && bubble.textview.getText().toString().startsWith("Talking to:");
	}

	static boolean decodes(JungleSession Session)
	{
		return Session != null && Session.player != null && Session.player.sequence != 0;
	}

	@Test
	public void anOutgoingCallIsAcceptedCarriesMediaBothWaysAndIsHungUp() throws Exception
	{
		Bridano app = ContactsTest.alice();
		Party bob = new Party("bob");
		assertTrue(Host.runUntil(() -> Host.contacts(app).toString().contains("Bob [jabber_online]"), 10000));
		Screen.action(app, "bob@localhost", "Call");
		assertTrue("rings", Host.runUntil(() -> bob.incoming != null, 15000));
		bob.jungle.Accept(bob.incoming, "");
		JungleSession mine = Host.service().jungle.FindSessionByRemoteJID("bob@localhost/peer");
		boolean ok = Host.runUntil(() -> talking(app, "bob@localhost/peer"), 20000);
		assertTrue("talking " + mine.state + " " + bob.released + " " + mine.GetHISCandidatesNum()
				+ " " + (mine.his_candidates[0] == null ? "-" : mine.his_candidates[0].c_address + ":" + mine.his_candidates[0].c_port + " " + mine.his_candidates[0].operational)
				+ " my " + mine.my_candidate.c_address + ":" + mine.my_candidate.c_port, ok);
		assertTrue("frames both ways", Host.runUntil(() -> decodes(mine) && decodes(bob.session()), 10000));

		app.contact_bubbles._bubbles.get("bob@localhost/peer").textview.performClick();
		assertTrue("hung up", Host.runUntil(() -> bob.released != null, 10000));
		bob.close();
	}
}
