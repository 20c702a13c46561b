/*
 * Drives a chat against a logged-in account in the Robolectric runner. A second client sends
 * presence, the chat is opened from the contact's actions, and typing and Enter send a message.
 * The contact's chat states and reply then update the view, and the history file and a reopened
 * chat are checked.
 */
package com.bridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
	@After
	public void tearDown()
	{
		Host.shutdown();
	}

	/**
	 * Sends a key-down to the activity, then lets the app run for 100 ms to act on it.
	 */
	static void key(Bridano App, int Code)
	{
		App.onKeyDown(Code, new KeyEvent(KeyEvent.ACTION_DOWN, Code));
		Host.run(100);
	}

	/**
	 * True when the last child of any row in the chat's list contains Text; each row must be a
	 * ViewGroup that ends in a TextView.
	 */
	static boolean shows(ChatView Chat, String Text)
	{
		for (int i = 0; i < Chat.ll.getChildCount(); i++) {
			android.view.ViewGroup line = (android.view.ViewGroup) Chat.ll.getChildAt(i);
			if (((TextView) line.getChildAt(line.getChildCount() - 1)).getText().toString().contains(Text))
				return true;
		}
		return false;
	}

	@Test
	public void messagesTypingAndHistory() throws Exception
	{
		File history = Files.createTempDirectory("history").toFile();
		Host.saveAccount(Bridano.account_type_jabber, "alice", "alice");
		// History goes to a temporary directory, and a preload of two lines covers exactly the two
		// messages exchanged below.
		Host.prefs().edit().putString("HistoryPath", history.getPath()).putInt("HistoryPreload", 2).commit();
		Bridano app = ContactsTest.alice();
		Peer bob = new Peer("bob");
		bob.send("<presence/>");
		assertTrue(Host.runUntil(() -> Host.contacts(app).toString().contains("Bob [jabber_online]"), 10000));

		Screen.action(app, "bob@localhost", "Chat");
		assertEquals(Bridano.ViewTypes.CHATS, app.CURRENT_VIEW);
		ChatView chat = Bridano.chat_manager_view.getChat("bob@localhost");

		// typing: the first key opens the input and says composing
		key(app, KeyEvent.KEYCODE_H);
		bob.await(x -> x.toString().contains("<composing"), 5000);
		// an empty message is not sent
		chat.input_box.setText("");
		key(app, KeyEvent.KEYCODE_ENTER);
		chat.input_box.setText("Hello Bob");
		key(app, KeyEvent.KEYCODE_ENTER);
		// Awaits the first message with a non-empty body, so chat-state-only messages are skipped.
		assertEquals("Hello Bob", bob.await(x -> x.name().equals("message") && !x.child("body").text().isEmpty(), 5000).child("body").text());
		assertTrue(shows(chat, "Hello Bob"));

		// the contact types, then answers
		bob.send("<message to='alice@localhost' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
		assertTrue(Host.runUntil(() -> chat.typing_icon.getVisibility() == View.VISIBLE, 5000));
		bob.send("<message to='alice@localhost' type='chat'><body>Hi Alice</body><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
		assertTrue(Host.runUntil(() -> shows(chat, "Hi Alice"), 5000));
		// The body message also carries the active state, which hides the icon again.
		assertEquals(View.GONE, chat.typing_icon.getVisibility());

		// the history file has both lines, and a reopened chat preloads them
		String saved = new String(Files.readAllBytes(new File(history, "bob@localhost.html").toPath()));
		assertTrue(saved.contains("Hello Bob") && saved.contains("Hi Alice"));
		// Removing the chat makes the next Chat action build a new view, which must fill itself
		// from the history file.
		Bridano.chat_manager_view.removeItem("bob@localhost");
		Screen.action(app, "bob@localhost", "Chat");
		ChatView reopened = Bridano.chat_manager_view.getChat("bob@localhost");
		assertTrue(reopened != chat && shows(reopened, "Hello Bob") && shows(reopened, "Hi Alice"));
		bob.close();
	}
}
