/*
 * Turns a gateway account on and off in the settings and checks both the server-side roster and
 * the contact list. msn() switches the account and saves. A Peer opened as alice reads her roster
 * as the server holds it, so it can show the transport item being added and then removed. The
 * second test adds a contact through the transport and expects it in that transport's tab with its
 * presence.
 */
package com.bridano;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransportsTest
{
	@After
	public void tearDown()
	{
		Host.shutdown();
	}

	// Settings, IM accounts: MSN on or off, then Save & Quit
	static void msn(Bridano App, boolean Enable)
	{
		// Menu items 11 and 21 are taken as they stand; the id and password are typed even when
		// the account is being turned off.
		Screen.menu(App, 11);
		((CheckBox) SettingsManager.im_settings.findViewById(R.id.msn_enable)).setChecked(Enable);
		Screen.type(SettingsManager.im_settings, R.id.msn_id, "alice@hotmail.com");
		Screen.type(SettingsManager.im_settings, R.id.msn_password, "secret");
		Screen.menu(App, 21);
	}

	@Test
	public void aTransportIsEnabledThenDisabled() throws Exception
	{
		Bridano app = ContactsTest.alice();
		Peer server = new Peer("alice");
		msn(app, true);
		assertTrue(Host.runUntil(() -> "MSN/Live Messenger connected!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Enabling must add the transport's JID to alice's roster on the server once the connected
		// toast appears.
		assertTrue(server.roster().contains("jid='msn.transport.chatgate.example'"));

		msn(app, false);
		Host.run(2000);
		// Two seconds after disabling, the transport must no longer appear anywhere in the roster.
		assertFalse(server.roster().contains("msn.transport.chatgate.example"));
		server.close();
	}

	@Test
	public void aContactAddedThroughATransportShowsInItsTabWithPresence()
	{
		Bridano app = ContactsTest.alice();
		msn(app, true);
		assertTrue(Host.runUntil(() -> "MSN/Live Messenger connected!".equals(ShadowToast.getTextOfLatestToast()), 10000));

		// Adds a contact through the transport: its type, then the address and the nickname, then
		// confirm.
		Screen.menu(app, 2);
		Screen.pick(Screen.list(Screen.dialog()), "MSN Messenger");
		Screen.type(Screen.dialog().getWindow().getDecorView(), R.id.input1, "buddy@hotmail.com");
		Screen.type(Screen.dialog().getWindow().getDecorView(), R.id.input2, "Buddy");
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(String.valueOf(Host.contacts(app)),
				Host.runUntil(() -> Host.contacts(app).toString().contains("MSN Messenger: Buddy [msn_online] Online"), 10000));
	}
}
