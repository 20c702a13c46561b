package com.bridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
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
		assertTrue(Host.runUntil(() -> app.user_balance.equals(" 12.50"), 10000));
		Screen.menu(app, 7);
		assertEquals(Bridano.ViewTypes.DIALER, app.CURRENT_VIEW);
		assertTrue(app.dialer_view.dialer_balance.getText().toString().contains("12.5"));
		app.dialer_view.dialer_balance.performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals("https://callbridge.example/alice", page.getData().toString());
	}

	static void openSIPAccounts(Bridano App)
	{
		Screen.menu(App, 15);
		assertTrue(Host.runUntil(() -> App.CURRENT_VIEW == Bridano.ViewTypes.SIP, 10000));
	}

	// SIP accounts, then Add SIP account
	static Bridano addSIPAccount(String User)
	{
		Bridano app = ContactsTest.alice();
		openSIPAccounts(app);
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
		Screen.menu(app, 24);
		Host.run(1000);

		Host.shutdown();
		Bridano again = ContactsTest.alice();
		openSIPAccounts(again);
		SIPSettingsView listed = again.sipsettings_view.getItem("john@sip.example.org");
		assertEquals("sip.example.org", ((TextView) listed.findViewById(R.id.host)).getText().toString());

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
		assertEquals(Bridano.ViewTypes.SIP, app.CURRENT_VIEW);
	}
}
