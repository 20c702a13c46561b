/*
 * Tests the dialer and SIP account screens with a logged-in account. It covers the balance and its
 * account page, a call placed from the dialer keys with a key press sent during the call, and the
 * loudspeaker and hang-up. It also covers SIP accounts being added, kept across a restart,
 * removed, and refused without a valid password.
 */
package com.bridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;
import com.telnobex.jungle.JungleSession;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest
{
	@After
	public void tearDown()
	{
		Host.shutdown();
	}

	@Test
	public void theDialerShowsTheBalanceAndLinksTheAccountPage()
	{
		Bridano app = ContactsTest.alice();
		// The balance arrives as " 12.50" with a leading space; the dialer text only needs to
		// contain "12.5".
		assertTrue(Host.runUntil(() -> app.user_balance.equals(" 12.50"), 10000));
		Screen.menu(app, 7);
		assertEquals(Bridano.ViewTypes.DIALER, app.CURRENT_VIEW);
		assertTrue(app.dialer_view.dialer_balance.getText().toString().contains("12.5"));
		app.dialer_view.dialer_balance.performClick();
		// Clicking the balance must start an activity whose data is the account's page address.
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals("https://callbridge.example/alice", page.getData().toString());
	}

	static void tap(Bridano App, int Id)
	{
		App.dialer_view.dialer_panel.findViewById(Id).performClick();
	}

	@Test
	public void aNumberIsCalledFromTheDialerKeysAreSentInTheCallAndItIsEnded() throws Exception
	{
		Bridano app = ContactsTest.alice();
		Screen.menu(app, 7);
		tap(app, R.id.dialer_call); // nothing typed: no call
		Host.run(1000);
		// After a second with no digits typed, no session exists for the gateway JID.
		assertEquals(null, Host.service().jungle.FindSessionByRemoteJID("4420796@callbridge.example/TelnoBex"));

		// The keys spell 4420796, the number in the gateway JID checked below.
		for (int id : new int[] { R.id.dialer_btn_4, R.id.dialer_btn_4, R.id.dialer_btn_2, R.id.dialer_btn_0, R.id.dialer_btn_7, R.id.dialer_btn_9, R.id.dialer_btn_6 })
			tap(app, id);
		tap(app, R.id.dialer_call);
		assertTrue("talking", Host.runUntil(() -> app.dialer_view.dialer_info.getText().toString().contains("Talking to: 4420796"), 20000));
		JungleSession call = Host.service().jungle.FindSessionByRemoteJID("4420796@callbridge.example/TelnoBex");
		// A non-zero sequence in the session's player is taken to mean that audio packets from the
		// far end have arrived.
		assertTrue("frames come back", Host.runUntil(() -> call.player.sequence != 0, 10000));

		tap(app, R.id.dialer_btn_5);
		Path log = Paths.get("stubs/.run/prosody.log");
		// The gateway logs each key it gets; the log is polled, and a read that fails, as before
		// the file exists, counts as not yet.
		assertTrue("the gateway got the key", Host.runUntil(() -> {
			try {
				return new String(Files.readAllBytes(log)).contains("DTMF 5 in the call to 4420796@callbridge.example/TelnoBex");
			} catch (Exception e) {
				return false;
			}
		}, 5000));

		// Call in a call: the loudspeaker
		AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		tap(app, R.id.dialer_call);
		assertTrue("loudspeaker", Host.runUntil(audio::isSpeakerphoneOn, 5000));

		tap(app, R.id.dialer_end);
		assertTrue(Host.runUntil(() -> app.dialer_view.dialer_info.getText().toString().contains("Call terminated with: 4420796"), 10000));
	}

	static void openSIPAccounts(Bridano App)
	{
		// Menu 15 opens the SIP view, and the wait covers the time it takes to appear.
		Screen.menu(App, 15);
		assertTrue(Host.runUntil(() -> App.CURRENT_VIEW == Bridano.ViewTypes.SIP, 10000));
	}

	// SIP accounts, then Add SIP account
	static Bridano addSIPAccount(String User)
	{
		Bridano app = ContactsTest.alice();
		openSIPAccounts(app);
		// Menu 23 opens the add dialog, which is filled with the user and the host.
		Screen.menu(app, 23);
		Screen.type(Screen.dialog().getWindow().getDecorView(), R.id.input1, User);
		Screen.type(Screen.dialog().getWindow().getDecorView(), R.id.input2, "sip.example.org");
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		return app;
	}

	@Test
	public void aSIPProviderIsAddedListedAgainAfterARestartAndRemoved()
	{
		Bridano app = addSIPAccount("john");
		SIPSettingsView account = app.sipsettings_view.getItem("john@sip.example.org");
		Screen.type(account, R.id.password, "pw");
		// The password is typed into the account's row before menu 24 saves the list.
		Screen.menu(app, 24);
		Host.run(1000);

		// A shutdown and a new login show that the account was stored, host included.
		Host.shutdown();
		Bridano again = ContactsTest.alice();
		openSIPAccounts(again);
		SIPSettingsView listed = again.sipsettings_view.getItem("john@sip.example.org");
		assertEquals("sip.example.org", ((TextView) listed.findViewById(R.id.host)).getText().toString());

		// After the row is deleted, menu 25 and reopening the view must leave no entry for the
		// account.
		listed.del();
		Host.run(1000);
		Screen.menu(again, 25);
		openSIPAccounts(again);
		assertFalse(again.sipsettings_view.contains("john@sip.example.org"));
	}

	@Test
	public void aSIPSaveWithoutAPasswordIsRefused()
	{
		Bridano app = addSIPAccount("mary");
		Screen.menu(app, 24);
		assertTrue(ShadowToast.showedToast("Wrong password for: mary@sip.example.org"));
		// The refused save leaves the SIP view open.
		assertEquals(Bridano.ViewTypes.SIP, app.CURRENT_VIEW);

		// nor with the separators of the account list in a field
		ShadowToast.reset();
		Screen.type(app.sipsettings_view.getItem("mary@sip.example.org"), R.id.password, "pass;word");
		Screen.menu(app, 24);
		assertTrue(ShadowToast.showedToast("Wrong password for: mary@sip.example.org"));
	}
}
