/*
 * Wraps Robolectric calls into user steps on the Bridano activity: menu clicks, row taps, dialog
 * buttons and typing. Steps that act run the host loop for 100 ms so the app handles them before
 * the test goes on. Dialog lookups always take the latest AlertDialog shown.
 */
package com.bridano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import java.util.Map;
import org.robolectric.shadows.ShadowAlertDialog;

// What a user does on the screen: taps, menu choices, dialogs and typing
public class Screen
{
	public static AlertDialog dialog()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void menu(Bridano App, int Id)
	{
		shadowOf(App).clickMenuItem(Id);
		Host.run(100);
	}

	// taps the row of a list whose label (list_row's "label") is Label
	public static void pick(ListView List, String Label)
	{
		Adapter adapter = List.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (Label.equals(((Map<?, ?>) adapter.getItem(i)).get("label"))) {
				tapRow(List, i);
				return;
			}
		throw new AssertionError("no row " + Label);
	}

	public static void tapRow(ListView List, int Position)
	{
		// A fresh row view is built from the adapter, and its position doubles as the row id.
		View row = List.getAdapter().getView(Position, null, List);
		List.performItemClick(row, Position, Position);
		Host.run(100);
	}

	// the action menu of a contact, as a tap on its row opens it, then Action in it
	public static void action(Bridano App, String Jid, String Action)
	{
		for (RosterDataListAdapter tab : App.rosterModelViews)
			for (int k = 0; tab != null && tab.getItem(k) != null; k++)
				if (Jid.equals(tab.getItem(k))) {
					tapRow(tab._listview, k);
					pick(list(dialog()), Action);
					return;
				}
		throw new AssertionError(Jid + " is not listed: " + Host.contacts(App));
	}

	public static ListView list(AlertDialog Dialog)
	{
		return find(Dialog.getWindow().getDecorView(), ListView.class);
	}

	static <T> T find(View Root, Class<T> Type)
	{
		// Root itself counts first, then its children depth-first; the result is null if none
		// matches.
		if (Type.isInstance(Root))
			return Type.cast(Root);
		if (Root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) Root).getChildCount(); i++) {
				T found = find(((ViewGroup) Root).getChildAt(i), Type);
				if (found != null)
					return found;
			}
		return null;
	}

	public static void type(View Root, int Id, String Text)
	{
		EditText field = Root.findViewById(Id);
		assertTrue("field " + Id, field != null);
		field.setText(Text);
	}

	public static void press(int Which)
	{
		dialog().getButton(Which).performClick();
		Host.run(100);
	}
}
