package com.bridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@After
	public void tearDown()
	{
		Host.shutdown();
	}

	@Test
	public void launchLogsInAndListsTheRosterWithPresence() throws Exception
	{
		Host.saveAccount(Bridano.account_type_jabber, "alice", "alice");
		Bridano app = Host.launch();
		ViewGroup content = app.findViewById(android.R.id.content);
		assertEquals(app.about_view, content.getChildAt(0));
		assertTrue("progress", Host.runUntil(() -> content.getChildAt(0) == app.progressBar, 3000));
		assertTrue("connected", Host.runUntil(() -> app.xmpp_service_socket != null, 15000));
		assertTrue("roster", Host.runUntil(() -> Bridano.ROSTER_LOADED, 20000));

		Peer bob = new Peer("bob");
		bob.send("<presence><status>Out to lunch</status><show>away</show></presence>");
		String row = "General Contacts: Bob [jabber_away] Out to lunch";
		assertTrue(String.valueOf(Host.contacts(app)), Host.runUntil(() -> Host.contacts(app).contains(row), 10000));
		bob.close();
	}

	@Test
	public void aWrongPasswordShowsItsToastAndOpensSettings()
	{
		Host.saveAccount(Bridano.account_type_jabber, "alice", "wrong");
		Bridano app = Host.launch();
		assertTrue(Host.runUntil(() -> Language.AUTHORIZATION_FAILED.equals(ShadowToast.getTextOfLatestToast()), 30000));
		assertEquals(Bridano.ViewTypes.SETTINGS, app.CURRENT_VIEW);
	}
}
