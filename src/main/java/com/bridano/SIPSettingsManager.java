/*
 * Settings screen placing SIP account views side by side in a horizontally scrolling row under a
 * title bar, keyed by "username@host". Accounts enter through add, which builds and fills a view,
 * and leave through removeItem; addItem and removeItem update _accounts and the row ll together.
 * Save joins every view's serialised line with "|", Base64-encodes the result and sends it over
 * the activity's socket.
 */
package com.bridano;

import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telnobex.utils.Base64;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class SIPSettingsManager extends LinearLayout {

	/**
	 * Each view held here is also a child of ll.
	 */
	public Hashtable<String, SIPSettingsView> _accounts = new Hashtable<String, SIPSettingsView>();
	public Bridano activity = null;
	public LinearLayout ll = null;
	public TitleBar title  = null;
	public HorizontalScrollView hv = null;

	public SIPSettingsManager(Bridano Act) {
		super(Act);

		// Setting activity reference
		activity = Act;
		setOrientation(LinearLayout.VERTICAL);

		// Creating the row that holds the account views
		ll = new LinearLayout(activity);
		ll.setOrientation(HORIZONTAL);
		
		title = new TitleBar(activity, "Bridano " +
        Device.VERSION + " -- SIP accounts",
			    LayoutParams.FILL_PARENT,
			    32,
			    "titlebar_bg_white", "bridano24", null);

		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		hv = new HorizontalScrollView(activity);
		hv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// ll sits inside hv so the row can grow wider than the screen.
		hv.addView(ll);
		// Adding views on top of everything
		addView(title);
		addView(hv);
	}

	public SIPSettingsView getAccount(String Account) {
		return getItem(Account);
	}

	/**
	 * Hashtable holds no null values, so the null check never skips an entry.
	 */
	public void refresh() {
		title.refresh();
		Set<String> keyset = _accounts.keySet();
		Iterator<String> iter = keyset.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			SIPSettingsView item = _accounts.get(key);
			if (item == null)
				continue;
			item.refresh();
		}
	}

	public int size() {
		return _accounts.size();
	}

	public SIPSettingsView getItem(String key) {
		return _accounts.get(key);
	}

	/**
	 * Same result as _accounts.containsKey(Key), found by a linear scan; contains below does the
	 * same.
	 */
	public boolean containsItem(String Key) {
		Set<String> keyset = _accounts.keySet();
		Iterator<String> iter = keyset.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (key.equals(Key))
				return true;
		}
		return false;
	}

	/**
	 * A duplicate key replaces the map entry while the earlier view stays a child of ll.
	 */
	public void addItem(String Key, SIPSettingsView Item) {
		_accounts.put(Key, Item);
		ll.addView(Item);
	}

	/**
	 * The warning also shows when Key was absent and the table was already empty.
	 */
	public void removeItem(String Key) {
		SIPSettingsView item = _accounts.remove(Key);
		if (item != null)
			ll.removeView(item);
		if (_accounts.size() == 0) {
			Toast t = Toast.makeText(activity, "No more SIP accounts!",
					Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	}

	public void add(String id, String username, String host, String port,
			String password, String enabled, String prefix, String register,
			String status, String reason) {
		// Two accounts with the same user and host share this key.
		String account = username + "@" + host;
		SIPSettingsView sip_view = new SIPSettingsView(activity, account);
		sip_view.set(id, username, host, port, password, enabled, prefix,
				register, status, reason);
		addItem(account, sip_view);
		// A large offset scrolls to the far right, where the new view was appended; the scroll
		// view clamps it to the content width.
		hv.smoothScrollTo(10000, 0);
	}

	public boolean contains(String account) {
		Set<String> keyset = _accounts.keySet();
		Iterator<String> iter = keyset.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (key.equals(account))
				return true;
		}
		return false;
	}

	public void scrollTo(SIPSettingsView view) {
		// Measuring first makes getMeasuredHeight current before the row scrolls to the view's
		// left edge and the view's own scroller sv to its bottom.
		measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
		view.sv.measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
		hv.smoothScrollTo(view.getLeft(), 0);
		view.sv.smoothScrollTo(0, view.ll.getMeasuredHeight());
	}

	/**
	 * As soon as any view's Save returns an empty line, false is returned and nothing is sent, so
	 * one failing account blocks the whole save.
	 */
	public boolean Save() {
		String msg = "";
		Set<String> keyset = _accounts.keySet();
		Iterator<String> iter = keyset.iterator();
		while (iter.hasNext()) {
			String account = iter.next();
			SIPSettingsView item = _accounts.get(account);
			String line;
			if (item == null)
				continue;
			line = item.Save();
			if (line.equals(""))
				return false;
			if (msg.length() > 0)
				msg = msg + "|" + line;
			else
				msg = line;
		}
		// Base64 output holds no XML-special characters, so the joined lines can sit inside the
		// body element unescaped.
		msg = Base64.encodeString(msg);
		String to = XMPPService.TELNOBEX_SERVICE + "/TelnoBex";
		
		// Without a socket nothing is sent and false is returned; with one, success is reported
		// once Write is called, without waiting for any reply.
		if (activity.xmpp_service_socket != null) {
			activity.xmpp_service_socket.Write("<telnobex to='"
					+ to
					+ "' xmlns='http://www.telnobex.com/session'><body>set_sip_providers "
					+ msg + "</body></telnobex>");

			Toast t = Toast.makeText(activity, "Settings have been saved!",
					Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			return true;
		} else {
			Toast t = Toast.makeText(activity,
					"Cannot save settings, connection is not ready!",
					Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			return false;
		}
	}
}
