/*
 * Checks what the app does away from its screen: notifications for messages and file offers, the
 * notification sound's fallback, the boot receiver, the two ways of quitting and the about screen.
 * Tests log alice in and use a Peer as bob to send raw stanzas. They move the activity through its
 * lifecycle with the host's controller and read what Robolectric's shadow NotificationManager,
 * Vibrator and MediaPlayers recorded.
 */
package com.bridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.ViewGroup;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	@After
	public void tearDown()
	{
		Host.shutdown();
	}

	static NotificationManager notifications()
	{
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aMessageNotificationOpensItsChat() throws Exception
	{
		Bridano app = ContactsTest.alice();
		Peer bob = new Peer("bob");
		bob.send("<presence/>");
		// The message arrives after the activity is stopped, so the test looks for it among the
		// notifications.
		Host.activity().pause().stop(); // Home: the activity goes to the background
		Host.run(500);
		bob.send("<message to='alice@localhost' type='chat'><body>Are you there?</body></message>");
		// The notification is recognised by its ticker text, which must equal the message body.
		assertTrue(Host.runUntil(() -> shadowOf(notifications()).getAllNotifications().stream()
				.anyMatch(n -> "Are you there?".equals(String.valueOf(n.tickerText))), 10000));
		Notification message = shadowOf(notifications()).getAllNotifications().stream()
				.filter(n -> "Are you there?".equals(String.valueOf(n.tickerText))).findFirst().get();

		// the tap: the system delivers the notification's intent to the single-top activity
		Intent tap = shadowOf(message.contentIntent).getSavedIntent();
		// The tap intent carries the sender's bare JID in its "data" extra; the assertions below
		// check that it opens bob's chat.
		assertEquals("bob@localhost", tap.getStringExtra("data"));
		// newIntent, then restart and resume, is the order in which a stopped single-top activity
		// gets a new intent and returns to the front.
		Host.activity().newIntent(tap).restart().resume();
		Host.run(500);
		assertEquals(Bridano.ViewTypes.CHATS, app.CURRENT_VIEW);
		assertTrue(Bridano.chat_manager_view.getChat("bob@localhost") != null);
		bob.close();
	}

	@Test
	public void aFileOfferWithNoScreenOpenIsNotifiedWithoutRinging() throws Exception
	{
		Bridano app = ContactsTest.alice();
		Peer bob = StatusTest.online(app);
		Screen.menu(app, 12); // Quit: the account stays online with no screen
		Host.activity().pause().stop().destroy();
		Host.run(1000);
		// The offer goes to the service's full JID with a single stream method,
		// FileTransferTest.IBB, and the check waits for a notification whose ticker names the
		// file.
		bob.send("<iq type='set' to='" + Host.service().GetFullJID() + "' id='offer1'><si xmlns='http://jabber.org/protocol/si' id='s1' profile='http://jabber.org/protocol/si/profile/file-transfer'>"
				+ "<file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='photo.bin' size='10'/>"
				+ "<feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='form'><field var='stream-method' type='list-single'>"
				+ "<option><value>" + FileTransferTest.IBB + "</value></option></field></x></feature></si></iq>");
		assertTrue(Host.runUntil(() -> shadowOf(notifications()).getAllNotifications().stream()
				.anyMatch(n -> "File: photo.bin".equals(String.valueOf(n.tickerText))), 10000));
		Vibrator vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
		// A file offer may vibrate, but not with the pattern used for calls.
		assertFalse(Arrays.equals(XMPPService.vibro_sequence_call, shadowOf(vibrator).getPattern()));
		bob.close();
	}

	@Test
	public void anUnreadableCustomSoundGivesWayToTheStandardOneAndEachPlayerIsReleased() throws Exception
	{
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener collects the shadow of each MediaPlayer created from here on, in creation
		// order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		String gone = "/sdcard/sounds/gone.ogg";
		// Any player given this path fails with IOException when it is set as the data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("no such file"));
		Host.saveAccount(Bridano.account_type_jabber, "alice", "alice");
		Host.prefs().edit().putString("NotificationFile", gone).commit();
		Bridano app = ContactsTest.alice();
		Peer bob = StatusTest.online(app);
		// Counting starts here, so players created while logging in are left out.
		int first = players.size();
		for (String text : new String[] { "Ping", "Pong" }) {
			int before = players.size();
			bob.send("<message to='alice@localhost' type='chat'><body>" + text + "</body></message>");
			// Each message must create at least two players: the custom one that fails and the
			// standard one.
			assertTrue(text, Host.runUntil(() -> players.size() >= before + 2, 10000));
			Host.run(500);
		}
		// each message: the custom file's player, released, then the standard sound's, released when the next sound plays
		List<ShadowMediaPlayer> mine = players.subList(first, players.size());
		// Two messages give four players; the first three must be released (END), and only the
		// last may still be started or finished.
		ShadowMediaPlayer last = mine.get(mine.size() - 1);
		assertTrue(last.getState() == State.STARTED || last.getState() == State.PLAYBACK_COMPLETED);
		assertTrue(mine.stream().filter(p -> p != last).allMatch(p -> p.getState() == State.END));
		bob.close();
	}

	@Test
	public void bootStartsTheServiceOnlyWithAutostart()
	{
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		Host.prefs().edit().putBoolean("Autostart", false).commit();
		new BridanoReceiver().onReceive(Host.app(), boot);
		// No service start is queued. The host's service map is untouched, since nothing in this
		// test runs the host loop.
		assertNull(shadowOf(Host.app()).getNextStartedService());
		Host.prefs().edit().putBoolean("Autostart", true).commit();
		new BridanoReceiver().onReceive(Host.app(), boot);
		assertEquals(XMPPService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void quitLeavesTheAccountOnlineAndQuitAndSignOutTakesItOffline() throws Exception
	{
		Bridano app = ContactsTest.alice();
		Peer bob = new Peer("bob");
		bob.send("<presence/>");
		Screen.menu(app, 12);
		assertTrue(app.isFinishing());
		Host.activity().pause().stop().destroy();
		Host.run(3000);
		assertTrue(Host.online("alice"));

		// start_id counts every start command the host delivers, so a higher value after relaunch
		// shows that the new activity started the still-running service again.
		int starts = Host.start_id;
		Bridano again = Host.launch();
		assertTrue(Host.runUntil(() -> again.xmpp_service_socket != null && Host.start_id > starts, 15000));
		// A fresh available presence from alice shows that the session is live after the relaunch.
		bob.await(x -> x.name().equals("presence") && x.attr("from").startsWith("alice@localhost/") && x.attr("type").isEmpty(), 5000);
		Screen.menu(again, 13);
		assertTrue(again.isFinishing());
		Host.run(3000);
		// The 3 s run lets the host destroy the stopped service, after which service() returns
		// null.
		assertNull(Host.service());
		bob.await(x -> x.name().equals("presence") && x.attr("from").startsWith("alice@localhost/") && x.attr("type").equals("unavailable"), 10000);
		// No notification is left once the account is signed out.
		assertEquals(0, shadowOf(notifications()).size());
		bob.close();
	}

	@Test
	public void aboutShowsTheAboutScreenAndBackReturns()
	{
		Bridano app = ContactsTest.alice();
		Screen.menu(app, 90);
		ViewGroup content = app.findViewById(android.R.id.content);
		assertEquals(Bridano.ViewTypes.ABOUT, app.CURRENT_VIEW);
		// Back is sent straight to onKeyDown, as the hardware key would deliver it.
		app.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Host.run(200);
		assertFalse(Bridano.ViewTypes.ABOUT == app.CURRENT_VIEW);
	}
}
