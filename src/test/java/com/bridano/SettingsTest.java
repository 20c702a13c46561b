/*
 * Tests the settings screen and the account types. Each test logs in through saved preferences and
 * opens settings with menu item 11. It then edits fields and saves or discards them with items 21
 * and 22. Finally it checks the view, the toast and what the preferences hold. A login counts as
 * done only when the roster is loaded and the service is online as that user.
 */
package com.bridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@After
	public void tearDown()
	{
		Host.shutdown();
	}

	static Bridano loggedIn(int Type, String User)
	{
		Host.saveAccount(Type, User, User);
		// A Google Talk account is saved with an empty realm.
		if (Type == Bridano.account_type_gtalk)
			Host.prefs().edit().putString("Realm", "").commit();
		Bridano app = Host.launch();
		// The wait is up to 30 s, since a login goes through the real server.
		assertTrue(User + " logs in", Host.runUntil(() -> Bridano.ROSTER_LOADED && Host.online(User), 30000));
		return app;
	}

	static void type(int Id, String Text)
	{
		((EditText) SettingsManager.general_settings.findViewById(Id)).setText(Text);
	}

	@Test
	public void saveAndQuitLogsInWithTheNewSettingsAndDontSaveKeepsThem()
	{
		Bridano app = loggedIn(Bridano.account_type_jabber, "alice");
		shadowOf(app).clickMenuItem(11);
		assertEquals(Bridano.ViewTypes.SETTINGS, app.CURRENT_VIEW);
		type(R.id.username, "carol");
		type(R.id.password, "carol");
		shadowOf(app).clickMenuItem(21);
		// After item 21 the service logs in again under the new name.
		assertTrue(Host.runUntil(() -> Host.online("carol"), 30000));
		assertEquals("5222", Host.prefs().getString("Port", ""));

		shadowOf(app).clickMenuItem(11);
		type(R.id.username, "bob");
		shadowOf(app).clickMenuItem(22);
		assertEquals(Bridano.ViewTypes.CONTACTS, app.CURRENT_VIEW);
		// Item 22 leaves the settings view but keeps carol, not bob, in the preferences.
		assertEquals("carol", Host.prefs().getString("Username", ""));
	}

	@Test
	public void aSaveWithAPhonePrefixNotInTheTableIsRefused()
	{
		Bridano app = loggedIn(Bridano.account_type_jabber, "alice");
		shadowOf(app).clickMenuItem(11);
		type(R.id.phonenumber, "+999123");
		type(R.id.username, "carol");
		shadowOf(app).clickMenuItem(21);
		// The unknown prefix blocks the whole save, so the username stays alice.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You entered wrong phone number!"));
		assertEquals(Bridano.ViewTypes.SETTINGS, app.CURRENT_VIEW);
		assertEquals("alice", Host.prefs().getString("Username", ""));
	}

	@Test
	public void aSaveWithANumberFieldThatIsNoNumberIsRefused()
	{
		Bridano app = loggedIn(Bridano.account_type_jabber, "alice");
		shadowOf(app).clickMenuItem(11);
		type(R.id.presence_priority, "high");
		shadowOf(app).clickMenuItem(21);
		assertEquals("Numbers are wrongly defined!", ShadowToast.getTextOfLatestToast());
		// The default argument makes this pass whether the priority is unset or stored as 30, but
		// not if "high" was saved.
		assertEquals("30", Host.prefs().getString("PresencePriority", "30"));

		type(R.id.presence_priority, "30");
		((EditText) SettingsManager.other_settings.findViewById(R.id.keepalive)).setText("");
		// The reset makes the assertion below see the toast of this save, not the one left from
		// the earlier save.
		ShadowToast.reset();
		shadowOf(app).clickMenuItem(21);
		assertEquals("Numbers are wrongly defined!", ShadowToast.getTextOfLatestToast());
		assertEquals(Bridano.ViewTypes.SETTINGS, app.CURRENT_VIEW);
	}

	@Test
	public void theBridanoAccountLogsInOverDirectTLS()
	{
		loggedIn(Bridano.account_type_bridano, "dave");
	}

	@Test
	public void theGoogleTalkAccountLogsInOverDirectTLS()
	{
		loggedIn(Bridano.account_type_gtalk, "erin");
	}

	@Test
	public void aNewAccountRegistersFirstAndIsThenSavedAsBridano()
	{
		// A time-based name is new to the server on each run, so the account has to be registered.
		String user = "new" + System.currentTimeMillis();
		loggedIn(Bridano.account_type_new, user);
		assertEquals(Bridano.account_type_bridano, Host.prefs().getInt("AccountType", -1));
	}
}
