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

	static BubbleBar bubble(Bridano App, String Key)
	{
		return App.contact_bubbles._bubbles.get(Key);
	}

	// alice logged in, with bob's Party online
	static Bridano alice(Party Bob)
	{
		Bridano app = ContactsTest.alice();
		assertTrue(Host.runUntil(() -> Host.contacts(app).toString().contains("Bob [jabber_online]"), 10000));
		return app;
	}

	@Test
	public void anOutgoingCallIsAcceptedCarriesMediaBothWaysAndIsHungUp() throws Exception
	{
		Party bob = new Party("bob");
		Bridano app = alice(bob);
		Screen.action(app, "bob@localhost", "Call");
		assertTrue("rings", Host.runUntil(() -> bob.incoming != null, 15000));
		bob.jungle.Accept(bob.incoming, "");
		JungleSession mine = Host.service().jungle.FindSessionByRemoteJID("bob@localhost/peer");
		assertTrue("talking", Host.runUntil(() -> talking(app, "bob@localhost/peer"), 20000));
		assertTrue("frames both ways", Host.runUntil(() -> decodes(mine) && decodes(bob.session()), 10000));

		bubble(app, "bob@localhost/peer").textview.performClick();
		assertTrue("hung up", Host.runUntil(() -> bob.released != null, 10000));
		bob.close();
	}

	@Test
	public void anIncomingCallIsAcceptedOnItsBubbleAndEndedByTheOtherParty() throws Exception
	{
		Party bob = new Party("bob");
		Bridano app = alice(bob);
		String id = bob.jungle.Call(Host.service().GetFullJID(), "");
		assertTrue("rings", Host.runUntil(() -> bubble(app, "bob@localhost/peer") != null
				&& bubble(app, "bob@localhost/peer").textview.getText().toString().startsWith("Incoming call from:"), 15000));
		bubble(app, "bob@localhost/peer").textview.performClick();
		assertTrue("talking", Host.runUntil(() -> talking(app, "bob@localhost/peer") && id.equals(bob.established), 20000));

		bob.jungle.Terminate(id);
		assertTrue("ended", Host.runUntil(() -> bubble(app, "bob@localhost") != null
				&& bubble(app, "bob@localhost").textview.getText().toString().startsWith("Call terminated with"), 10000));
		assertTrue(Host.runUntil(() -> Host.service().jungle.FindSessionByID(id) == null, 5000));
		bob.close();
	}

	@Test
	public void anIncomingCallRejectedWithTheHangUpIconEndsTheCallersSession() throws Exception
	{
		Party bob = new Party("bob");
		Bridano app = alice(bob);
		String id = bob.jungle.Call(Host.service().GetFullJID(), "");
		assertTrue("rings", Host.runUntil(() -> bubble(app, "bob@localhost/peer") != null, 15000));
		BubbleBar ringing = bubble(app, "bob@localhost/peer");
		ringing.getChildAt(ringing.getChildCount() - 1).performClick();
		assertTrue("rejected", Host.runUntil(() -> bob.released != null, 10000));
		assertTrue(bob.established == null && Host.runUntil(() -> bob.jungle.FindSessionByID(id) == null, 5000));
		bob.close();
	}
}
