/*
 * Tests the contact list end to end in the Robolectric runner with a logged-in account. It covers
 * adding, renaming and deleting a contact, with the server's roster checked through a second
 * connection, and an add after the background service is destroyed. It also covers starring, the
 * details dialog and search, the offline toggle, answering subscription requests, and rows built
 * from a phone-book content provider.
 */
package com.bridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	@After
	public void tearDown()
	{
		Host.shutdown();
	}

	/**
	 * Stores the account, launches the activity and waits up to 30 s for the roster and the online
	 * state, then 1.5 s more; the other test classes log in through it as well.
	 */
	static Bridano alice()
	{
		Host.saveAccount(Bridano.account_type_jabber, "alice", "alice");
		Bridano app = Host.launch();
		assertTrue("logged in", Host.runUntil(() -> Bridano.ROSTER_LOADED && Host.online("alice"), 30000));
		Host.run(1500);
		return app;
	}

	static boolean listed(Bridano App, String Row)
	{
		return Host.contacts(App).contains(Row);
	}

	@Test
	public void aContactIsAddedRenamedAndDeletedOnTheServer() throws Exception
	{
		Bridano app = alice();
		// A second connection for the same account, used only to read the roster as the server
		// stores it.
		Peer server = new Peer("alice");

		Screen.menu(app, 2);
		Screen.pick(Screen.list(Screen.dialog()), "Jabber");
		Screen.type(Screen.dialog().getWindow().getDecorView(), R.id.input1, "carol@localhost");
		Screen.type(Screen.dialog().getWindow().getDecorView(), R.id.input2, "Carol");
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> Roster._data.containsKey("carol@localhost"), 10000));
		assertTrue(server.roster().contains("jid='carol@localhost'"));

		Screen.menu(app, 3); // show offline: Carol has not accepted yet
		assertTrue(Host.runUntil(() -> Host.contacts(app).toString().contains("General Contacts: Carol"), 5000));
		Screen.action(app, "carol@localhost", "Rename");
		Screen.type(Screen.dialog().getWindow().getDecorView(), R.id.input, "Carol O'Brien");
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> Host.contacts(app).toString().contains("General Contacts: Carol O'Brien"), 10000));
		// The apostrophe comes back escaped as &apos; in the server's roster attribute.
		assertTrue(server.roster().contains("name='Carol O&apos;Brien'"));

		Screen.action(app, "carol@localhost", "Delete");
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> !Roster._data.containsKey("carol@localhost"), 10000));
		assertFalse(server.roster().contains("carol@localhost"));
		server.close();
	}

	@Test
	public void anAddWhileTheServiceIsGoneDoesNotCrash() throws Exception
	{
		Bridano app = alice();
		Screen.menu(app, 2);
		Screen.pick(Screen.list(Screen.dialog()), "Jabber");
		Screen.type(Screen.dialog().getWindow().getDecorView(), R.id.input1, "carol@localhost");
		// Removing the service and destroying it breaks the app's socket; the loop polls every 20
		// ms, for up to 5 s, until the app has dropped it.
		Host.services.remove(XMPPService.class.getName()).destroy(); // the service goes: the app's link to it breaks
		long end = System.currentTimeMillis() + 5000;
		while (app.xmpp_service_socket != null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(app.xmpp_service_socket == null);
		Screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test passes if running the click handler on the main looper throws nothing.
		shadowOf(Looper.getMainLooper()).idle(); // the button's handler runs
	}

	@Test
	public void starDetailsAndSearch() throws Exception
	{
		Bridano app = alice();
		Peer bob = new Peer("bob");
		bob.send("<presence/>");
		assertTrue(Host.runUntil(() -> Host.contacts(app).toString().contains("General Contacts: Bob [jabber_online]"), 10000));

		Screen.action(app, "bob@localhost", "Starr");
		assertTrue(Roster._starr.contains("bob@localhost"));
		// The preference holds exactly this JID, as it is the only starred contact.
		assertEquals("bob@localhost", Host.prefs().getString("Starrs", ""));

		Screen.action(app, "bob@localhost", "Details");
		assertEquals("bob@localhost", ((TextView) Screen.dialog().findViewById(R.id.jid)).getText().toString());
		assertEquals("both", ((TextView) Screen.dialog().findViewById(R.id.subscription)).getText().toString());
		Screen.dialog().dismiss();

		Screen.menu(app, 1);
		app.search.editview.setText("zz");
		// Each search sets the text and then dispatches a key-up on the field; "zz" matches no row
		// and so hides the contact, and "bo" brings it back.
		app.search.editview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z));
		assertTrue(Host.runUntil(() -> !listed(app, "General Contacts: Bob [jabber_online] "), 5000));
		app.search.editview.setText("bo");
		app.search.editview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_O));
		assertTrue(Host.runUntil(() -> listed(app, "General Contacts: Bob [jabber_online] "), 5000));
		bob.close();
	}

	@Test
	public void showAndHideOffline()
	{
		Bridano app = alice();
		// Menu 3 toggles: the first press lists this row, and the second hides it again.
		String bob = "General Contacts: Bob [jabber_offline] ";
		assertFalse(listed(app, bob));
		Screen.menu(app, 3);
		assertTrue(String.valueOf(Host.contacts(app)), Host.runUntil(() -> listed(app, bob), 5000));
		Screen.menu(app, 3);
		assertTrue(Host.runUntil(() -> !listed(app, bob), 5000));
	}

	/**
	 * Waits for the bubble keyed by the sender's JID, clicks its text to open the dialog, lets the
	 * dialog appear and presses Button.
	 */
	static void answerInvitation(Bridano App, String From, int Button)
	{
		assertTrue("bubble", Host.runUntil(() -> App.contact_bubbles._bubbles.containsKey(From), 10000));
		App.contact_bubbles._bubbles.get(From).textview.performClick();
		Host.run(100);
		Screen.press(Button);
	}

	@Test
	public void subscriptionRequestsAreAcceptedAndDenied() throws Exception
	{
		Bridano app = alice();
		Peer dan = new Peer("dan");
		dan.send("<presence/><presence to='alice@localhost' type='subscribe'/>");
		answerInvitation(app, "dan@localhost", DialogInterface.BUTTON_POSITIVE);
		// Accepting also makes the app ask for the requester's presence in return; the requester's
		// roster then shows subscription='to'.
		dan.await(x -> x.attr("type").equals("subscribe") && x.attr("from").equals("alice@localhost"), 5000);
		assertTrue(dan.roster().contains("subscription='to'"));

		Peer carol = new Peer("carol");
		carol.send("<presence/><presence to='alice@localhost' type='subscribe'/>");
		answerInvitation(app, "carol@localhost", DialogInterface.BUTTON_NEGATIVE);
		Host.run(1000);
		// After a denial, no pending subscribe request remains in the second requester's roster.
		assertFalse(carol.roster().contains("ask='subscribe'"));
		dan.close();
		carol.close();
	}

	// the phone book's stand-in: Robolectric's provider for the Contacts authority, filled here
	public static class PhoneBook extends ContentProvider
	{
		/**
		 * Every cursor handed out, kept so the test can check that each one was closed.
		 */
		static final List<Cursor> handed = new ArrayList<>();
		public boolean onCreate() { return true; }
		public Cursor query(Uri Uri, String[] Columns, String Selection, String[] Args, String Order)
		{
			// The cursor takes the caller's columns, so the app must ask for three columns on the
			// phones URI and one otherwise; the name row is returned only for a selection naming
			// id '7', the third value of the phone row.
			MatrixCursor cursor = new MatrixCursor(Columns);
			if (Uri.equals(Contacts.Phones.CONTENT_URI))
				cursor.addRow(new Object[] { "+1 415 555 0123", "mobile", "7" });
			else if (Selection.contains("'7'"))
				cursor.addRow(new Object[] { "Grace O'Hopper" });
			handed.add(cursor);
			return cursor;
		}
		public String getType(Uri Uri) { return null; }
		public Uri insert(Uri Uri, ContentValues Values) { return null; }
		public int delete(Uri Uri, String Selection, String[] Args) { return 0; }
		public int update(Uri Uri, ContentValues Values, String Selection, String[] Args) { return 0; }
	}

	@Test
	public void thePhoneBookEntriesShowInThePhonebookTab()
	{
		Robolectric.setupContentProvider(PhoneBook.class, Contacts.AUTHORITY);
		Bridano app = alice();
		assertTrue(String.valueOf(Host.contacts(app)),
				Host.runUntil(() -> Host.contacts(app).toString().contains("Grace O'Hopper [pstn_online]"), 10000));
		// At least the phones query and the name query ran, and every cursor was closed
		// afterwards.
		assertTrue(PhoneBook.handed.size() >= 2 && PhoneBook.handed.stream().allMatch(Cursor::isClosed));
	}
}
