/*
 * Drives group chat through the UI against the local server. A room is added through the menu form
 * and joined from its row's action menu. It is then used together with a second account, carol,
 * who sends raw MUC presence and messages. Alice's join counts once her own occupant JID is in the
 * room's conference roster, and carol's view of alice's presence confirms joins and leaves from
 * the server side.
 */
package com.bridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MucTest
{
	@After
	public void tearDown()
	{
		Host.shutdown();
	}

	// Menu, Add Jabber Conference, then Join from its action menu
	static ChatView addAndJoin(Bridano App, String Room, String Nick, String Password)
	{
		Screen.menu(App, 6);
		android.view.View form = Screen.dialog().getWindow().getDecorView();
		Screen.type(form, R.id.muc, Room);
		Screen.type(form, R.id.nick, Nick);
		Screen.type(form, R.id.password, Password);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.runUntil(() -> Host.contacts(App).toString().contains("Jabber Conference (MUC): " + Room.substring(0, Room.indexOf('@'))), 10000));
		Host.run(1500); // the room answers the roster's subscription request first
		Screen.action(App, Room, "Join");
		RosterItem room = Roster._data.get(Room);
		assertTrue("joined", Host.runUntil(() -> room.conf_data.roster.containsKey(Room + "/" + Nick), 10000));
		return Bridano.chat_manager_view.getChat(Room);
	}

	static String muc(String Room, String Nick, String Extra)
	{
		return "<presence to='" + Room + "/" + Nick + "'><x xmlns='http://jabber.org/protocol/muc'>" + Extra + "</x></presence>";
	}

	@Test
	public void addJoinTalkModerateAndLeave() throws Exception
	{
		String room = "tea@conference.localhost";
		Bridano app = ContactsTest.alice();
		ChatView chat = addAndJoin(app, room, "Alice", "");
		assertEquals(Bridano.ViewTypes.CHATS, app.CURRENT_VIEW);

		Peer carol = new Peer("carol");
		carol.send(muc(room, "Carol", ""));
		assertTrue(Host.runUntil(() -> Roster._data.get(room).conf_data.roster.containsKey(room + "/Carol"), 10000));

		// group messages both ways
		chat.input_box.setText("Hello room");
		ChatTest.key(app, KeyEvent.KEYCODE_ENTER);
		carol.await(x -> x.attr("type").equals("groupchat") && x.child("body").text().equals("Hello room"), 5000);
		carol.send("<message to='" + room + "' type='groupchat'><body>Hi Alice</body></message>");
		assertTrue(Host.runUntil(() -> ChatTest.shows(chat, "Hi Alice"), 5000));

		// participants, and the owner makes Carol a moderator; the chat's menu acts on its room
		app.action_item = Roster._data.get(room);
		app.onContextItemSelected(new RoboMenuItem(62));
		Screen.pick(Screen.list(Screen.dialog()), "Carol");
		Screen.pick(Screen.list(Screen.dialog()), "Set moderator");
		// Carol sees the role change in a presence from her own occupant JID.
		carol.await(x -> x.name().equals("presence") && x.attr("from").equals(room + "/Carol")
				&& x.toString().contains("role='moderator'"), 5000);

		// leave from the chat's menu
		app.action_item = Roster._data.get(room);
		app.onContextItemSelected(new RoboMenuItem(61));
		carol.await(x -> x.name().equals("presence") && x.attr("from").equals(room + "/Alice") && x.attr("type").equals("unavailable"), 5000);
		carol.close();
	}

	@Test
	public void aPasswordProtectedRoomIsJoinedWithItsPassword() throws Exception
	{
		String room = "secret@conference.localhost";
		Peer carol = new Peer("carol");
		carol.send(muc(room, "Carol", ""));
		// Carol joins before alice starts, so she creates the room and can configure it.
		carol.await(x -> x.name().equals("presence") && x.attr("from").equals(room + "/Carol"), 5000);
		carol.send("<iq to='" + room + "' type='set' id='cfg'><query xmlns='http://jabber.org/protocol/muc#owner'>"
				+ "<x xmlns='jabber:x:data' type='submit'><field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig</value></field>"
				+ "<field var='muc#roomconfig_passwordprotectedroom'><value>1</value></field>"
				+ "<field var='muc#roomconfig_roomsecret'><value>s3cret</value></field></x></query></iq>");
		// The owner form turns on password protection and sets the secret; only a result reply
		// lets the test go on.
		assertEquals("result", carol.await(x -> x.attr("id").equals("cfg"), 5000).attr("type"));

		Bridano app = ContactsTest.alice();
		addAndJoin(app, room, "Alice", "s3cret");
		// An empty type means available presence, so alice got in with the password.
		carol.await(x -> x.name().equals("presence") && x.attr("from").equals(room + "/Alice") && x.attr("type").isEmpty(), 5000);
		carol.close();
	}
}
