/*
 * Checks two layout rules under Robolectric. On an xhdpi screen, a contact's status line and a
 * chat bubble's text must be smaller than a plain TextView by fixed factors. Every layout resource
 * must also inflate with the root class the app expects. Each test shuts the host down afterwards,
 * so the next one launches afresh.
 */
package com.bridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest
{
	@After
	public void tearDown()
	{
		Host.shutdown();
	}

	// the TextView under Root that reads Text
	static TextView reading(View Root, String Text)
	{
		// The search is depth-first in child order, so the first TextView whose text contains Text
		// wins; a partial match counts, and null means no view reads it.
		if (Root instanceof TextView && ((TextView) Root).getText().toString().contains(Text))
			return (TextView) Root;
		for (int i = 0; Root instanceof ViewGroup && i < ((ViewGroup) Root).getChildCount(); i++) {
			TextView found = reading(((ViewGroup) Root).getChildAt(i), Text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void onADenseScreenTheSmallerTextsStaySmaller() throws Exception
	{
		Bridano app = ContactsTest.alice();
		float normal = new TextView(app).getTextSize();
		Peer bob = new Peer("bob");
		bob.send("<presence><status>Out to lunch</status></presence>");
		RosterDataListAdapter general = app.rosterModelViews[0];
		// getView is called afresh on each poll, so the row is rebuilt until bob's status has
		// reached it.
		assertTrue(Host.runUntil(() -> reading(general.getView(0, null, general._listview), "Out to lunch") != null, 10000));
		// For example, a plain size of 28 px makes 22.4 px for the status and about 21.5 px for
		// the bubble below, each checked to within 0.5 px.
		assertEquals("a contact's status", normal * 0.8f, reading(general.getView(0, null, general._listview), "Out to lunch").getTextSize(), 0.5f);

		bob.send("<message to='alice@localhost' type='chat'><body>Lunch?</body></message>");
		assertTrue(Host.runUntil(() -> reading(app.contact_bubbles, "Lunch?") != null, 10000));
		assertEquals("a bubble's text", normal / 1.3f, reading(app.contact_bubbles, "Lunch?").getTextSize(), 0.5f);

		Screen.action(app, "bob@localhost", "Chat");
		assertEquals("a chat tab's status", normal * 0.8f, reading(Bridano.chat_manager_view.getChat("bob@localhost"), "Out to lunch").getTextSize(), 0.5f);
		bob.close();
	}

	@Test
	public void eachLayoutInflatesByItsIdWithTheRootTheCodeCastsTo() throws Exception
	{
		LayoutInflater inflater = LayoutInflater.from(Host.app());
		// Reflection runs over the generated R.layout fields; each is a static int, hence
		// getInt(null).
		Field[] layouts = R.layout.class.getFields();
		assertTrue(layouts.length == 14);
		for (Field layout : layouts)
		{
			View root = inflater.inflate(layout.getInt(null), null);
			String name = layout.getName();
			// Names starting with one_line_input need a LinearLayout root and the six listed need
			// a ScrollView; any other layout must inflate to something that is not a ScrollView.
			if (name.startsWith("one_line_input"))
				assertTrue(name, root instanceof LinearLayout);
			else if (name.matches("add_muc|details|file_transfer|participant_info|set_vcard|two_line_input"))
				assertTrue(name, root instanceof ScrollView);
			else
				assertTrue(name, root != null && !(root instanceof ScrollView));
		}
	}
}
