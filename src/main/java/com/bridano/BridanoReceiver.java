/*
 * Reacts to system broadcasts. On boot it reads the "Autostart" preference and, if set, starts
 * XMPPService with a listener-port extra. The other matched actions either do nothing or only read
 * an extra.
 */
package com.bridano;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BridanoReceiver extends BroadcastReceiver {

	public static final String ACTION_PHONE_STATE_CHANGED 		= "android.intent.action.PHONE_STATE";
	public static final String ACTION_SIGNAL_STRENGTH_CHANGED 	= "android.intent.action.SIG_STR";

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		
		// Only boot completion has a visible effect; each branch matches exactly one action
		// string.
		if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences settings = context.getSharedPreferences(Preferences.PREF_FILE_NAME, Context.MODE_PRIVATE);
			// A missing key reads as true, so the service starts at boot until the user turns
			// autostart off.
			boolean autostart = settings.getBoolean("Autostart", true);
			
			if (autostart) {
				Intent xmpp_intent = new Intent(context, XMPPService.class);
				// The port is stored as a String extra, not an int.
				xmpp_intent.putExtra("XMPPServiceListenerPort", "22334");
				context.startService(xmpp_intent);
			}

		} else if (intentAction.equals("android.intent.action.ANY_DATA_STATE")) {
			// do nothing now
		} else if (intentAction.equals(Intent.ACTION_SCREEN_ON)) {
			// do nothing now
		} else if (intentAction.equals(Intent.ACTION_SCREEN_OFF)) {
			// do nothing now
		} else if (intentAction.equals(ACTION_PHONE_STATE_CHANGED)) {
			
			String state = intent.getStringExtra("state");
			
		} else if (intentAction.equals(ACTION_SIGNAL_STRENGTH_CHANGED)) {

			int signalStrength = intent.getIntExtra("asu", 0);
			
		}
	}
}
