/*
 * Shows one SIP account as a title bar above a scrollable form inflated from a layout. The close
 * icon asks before deleting the account. set() fills the form and keeps the account's id in my_id.
 * Save() checks the fields and joins them into one ';'-separated record, returning "" and showing
 * a toast on the first bad field. del() sends a remove command carrying my_id over the activity's
 * XMPP socket and drops this account from the activity's SIP list.
 */
package com.bridano;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class SIPSettingsView extends LinearLayout {
	private Bridano activity;
	private TitleBar tab;
	
	public LinearLayout top, ll;
	public ScrollView sv;
	
	public String account;
	/**
	 * Stays "0" until set() supplies an id, so del() before set() sends "0".
	 */
	public String my_id = "0";
	
	public View settings;
	
	public SIPSettingsView(Bridano Act, String Account) {
		super(Act);
		activity = Act;
		
		account = Account;
		
		top = new LinearLayout(activity);
		top.setOrientation(LinearLayout.VERTICAL);
		
		sv = new ScrollView(activity);
		
		ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(1, 4, 0, 1);
				
		// The form lives inside the scroll view, so it scrolls while the title bar stays fixed
		// above it.
		sv.addView(ll);
				
		ImageView close_icon = new ImageView(activity);
		close_icon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		
		// Tap and long press open the same confirmation. Only "Delete" calls del(); "Dismiss" or
		// cancelling leaves the account untouched.
		close_icon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(activity)
				.setTitle("Confirm deletion")
				.setMessage("Confirm deletion of SIP account:\n" + account)
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						del();
					}
				})
				.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				}).show();
			}
		});
		
		close_icon.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(activity)
				.setTitle("Confirm deletion")
				.setMessage("Confirm deletion of SIP account:\n" + account)
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						del();
					}
				})
				.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				}).show();
				// Returning true consumes the long press, so no plain click fires after it.
				return true;
			}
		});
		
		// The title bar spans the screen width and is 32 px high, with the account name as its
		// text and the close icon as its action view.
		tab = new TitleBar(Act, account, Device.SCREEN_WIDTH, 32, "tab_white", "sip", close_icon);
				
		top.addView(tab);
		top.addView(sv);
		
		addView(top);
		
		// Inflated without a parent and added to the scrolling layout only after its labels and
		// checkbox texts are set.
		settings = inflate(activity, R.layout.sip_settings, null);
		
		((TextView)settings.findViewById(R.id.username_label)).setText("SIP username:");
		((TextView)settings.findViewById(R.id.password_label)).setText("SIP password:");
		((TextView)settings.findViewById(R.id.host_label)).setText("SIP Proxy host name:");
		((TextView)settings.findViewById(R.id.port_label)).setText("SIP Proxy port number:");
		((TextView)settings.findViewById(R.id.techprefix_label)).setText("Technical prefix:");
		((TextView)settings.findViewById(R.id.status_label)).setText("Current registration status:");
		((TextView)settings.findViewById(R.id.reason_label)).setText("Last 'reason' code:");
		
		((CheckBox)settings.findViewById(R.id.register)).setText("Register to SIP proxy");
		((CheckBox)settings.findViewById(R.id.enabled)).setText("Account enabled");

		ll.addView(settings);
	}
	
	/**
	 * Copies each value into its form field and keeps id for del(). Both checkboxes are checked
	 * for any value other than "0", so "1" and "" both check them.
	 */
	public void set(String id,
					String username,
					String host,
					String port,
					String password,
					String enabled,
					String prefix,
					String register,
					String status,
					String reason) {
		
		my_id = id;
		
		((TextView)settings.findViewById(R.id.id)).setText(id);
		((TextView)settings.findViewById(R.id.username)).setText(username);
		((TextView)settings.findViewById(R.id.password)).setText(password);
		((TextView)settings.findViewById(R.id.host)).setText(host);
		((TextView)settings.findViewById(R.id.port)).setText(port);
		((TextView)settings.findViewById(R.id.techprefix)).setText(prefix);
		((TextView)settings.findViewById(R.id.status)).setText(status);
		((TextView)settings.findViewById(R.id.reason)).setText(reason);
		
		boolean b_enabled = true;
		
		if (enabled.equals("0")) {
			b_enabled = false;
		}
		
		((CheckBox)settings.findViewById(R.id.enabled)).setChecked(b_enabled);
		
		boolean b_register = true;
		
		if (register.equals("0")) {
			b_register = false;
		}
		
		((CheckBox)settings.findViewById(R.id.register)).setChecked(b_register);
	}
	
	/**
	 * Sends a telnobex stanza to the service's "/TelnoBex" resource with body "remove_sip_provider
	 * <my_id>", e.g. "remove_sip_provider 7". With no socket it only shows a toast and leaves the
	 * list as it is.
	 */
	public void del() {
		String to = XMPPService.TELNOBEX_SERVICE + "/TelnoBex";
		if (activity.xmpp_service_socket != null) {
			activity.xmpp_service_socket.Write("<telnobex to='" + to + "' xmlns='http://www.voipgateway.example/session'><body>remove_sip_provider " + my_id + "</body></telnobex>");
			Toast t = Toast.makeText(activity, "SIP account has been deleted!", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			// Removes this account's entry, keyed by its account name, from the activity's SIP
			// settings list.
			activity.sipsettings_view.removeItem(account);
		} else {
			Toast t = Toast.makeText(activity, "Cannot save settings, connection is not ready!", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	}
	
	/**
	 * Re-applies sizes from Device.SCREEN_WIDTH, so the tab and scroll area follow a change in
	 * screen width.
	 */
	public void refresh() {
		tab.refresh();
		sv.setLayoutParams(new LinearLayout.LayoutParams(Device.SCREEN_WIDTH, LinearLayout.LayoutParams.FILL_PARENT));
		
		
	}
	
	/**
	 * Builds username;host;port;password;enabled;prefix;register;id, e.g.
	 * "user;proxy.host;5060;pw;1;;0;3". Each field is checked only after the earlier ones pass, so
	 * only the first bad field gets a toast, and the result is then "". Username, host and
	 * password must be non-empty; port and prefix may be empty.
	 */
	public String Save() {
		String msg = "";
		// no field may hold a space, nor the ';' and '|' that join the fields and the accounts
		String value = ((TextView)settings.findViewById(R.id.username)).getText().toString();
		if (value.length() >= 1 && !value.matches("(?s).*[ ;|].*")) {
			msg += value;
			value = ((TextView)settings.findViewById(R.id.host)).getText().toString();
			if (value.length() >= 1 && !value.matches("(?s).*[ ;|].*")) {
				msg += ";" + value;
				value = ((TextView)settings.findViewById(R.id.port)).getText().toString();
				if (!value.matches("(?s).*[ ;|].*")) {
					msg += ";" + value;
					value = ((TextView)settings.findViewById(R.id.password)).getText().toString();
					if (value.length() >= 1 && !value.matches("(?s).*[ ;|].*")) {
						msg += ";" + value;
						
						boolean isEnabled = ((CheckBox)settings.findViewById(R.id.enabled)).isChecked();
						
						// The checkbox becomes "1" or "0", matching what set() reads back.
						if (isEnabled) {
							msg += ";1";
						} else {
							msg += ";0";
						}
						
						value = ((TextView)settings.findViewById(R.id.techprefix)).getText().toString();
						if (!value.matches("(?s).*[ ;|].*")) {
							msg += ";" + value;
							
							if (((CheckBox)settings.findViewById(R.id.register)).isChecked()) {
								msg += ";1";
							} else {
								msg += ";0";
							}
							
							value = ((TextView)settings.findViewById(R.id.id)).getText().toString();
							// A blank id field is sent as "0", the same default my_id starts with.
							if (value.equals("")) {
								value = "0";
							}
							
							msg += ";" + value;
						} else {
							Toast t = Toast.makeText(activity, "Wrong technical prefix for: " + account, Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
							msg = "";
						}
					} else {
						Toast t = Toast.makeText(activity, "Wrong password for: " + account, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
						msg = "";
					}
				} else {
					Toast t = Toast.makeText(activity, "Wrong SIP Proxy Port number for: " + account, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					msg = "";
				}
			} else {
				Toast t = Toast.makeText(activity, "Wrong SIP Proxy Host name for: " + account, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				msg = "";
			}
		} else {
			Toast t = Toast.makeText(activity, "Wrong SIP username for: " + account, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			msg = "";
		}
		
		return msg;
	}
}
