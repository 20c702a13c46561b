/*
 * Holds the account and notification settings as public fields. LoadPreferences fills them from
 * the app's private shared preferences file, reached through the context of the given ZConnection.
 * After reading the stored values it overrides the server fields for preset account types, so for
 * those types the stored host, port and SSL values never reach callers. SaveType writes only the
 * account type, which the next LoadPreferences reads back.
 */
package com.bridano;

import android.content.Context;
import android.content.SharedPreferences;

import com.telnobex.ZConnection;

//===================================================================================================
// Settings
//===================================================================================================
public class Preferences {
  /**
   * PlaySound opens the same file for its notification files and volume, so keys here share one
   * namespace with those.
   */
  public static final String PREF_FILE_NAME = "Bridano";
	// Primary account data
	public int      type = -1;
	public String   host = "";
	public String   port = "";
	public String   realm = "";
	public boolean  use_ssl = false;
	public String   username = "";
	public String   password = "";
	public String   phonenumber = "+";
	public String   resource = "bridano-android-1.0";
	public int      keepalive_interval = 180;

	// Settings for secondary accounts
	public boolean  msn_enable = false;
	public String   msn_username = "";
	public String   msn_password = "";
	
	public boolean  yahoo_enable = false;
	public String   yahoo_username = "";
	public String   yahoo_password = "";

	public boolean  aim_enable = false;
	public String   aim_username = "";
	public String   aim_password = "";

	public boolean  icq_enable = false;
	public String   icq_username = "";
	public String   icq_password = "";

  // Notification settings
	public boolean vibrate = true;
	public boolean play = true;

  //---------------------------------------------------------------------------------------------
	ZConnection NetworkConnection = null;

	//---------------------------------------------------------------------------------------------
	public Preferences(ZConnection NC) {
		// The connection is kept only for its context, which must be set before LoadPreferences or
		// SaveType runs.
		NetworkConnection = NC;
	}
	
  //---------------------------------------------------------------------------------------------
	public void LoadPreferences() {
		SharedPreferences prefs=NetworkConnection.context.getSharedPreferences(
			PREF_FILE_NAME, 
			Context.MODE_PRIVATE
		);
		type                = prefs.getInt("AccountType", -1);
		host                = prefs.getString("Host", "");
		port                = prefs.getString("Port", "");
		realm               = prefs.getString("Realm", "");
		use_ssl             = prefs.getBoolean("UseSSL", false);
		username            = prefs.getString("Username", "");
		password            = prefs.getString("Password", "");
		phonenumber         = prefs.getString("PhoneNumber", "+");
		// The resource is never read from storage; each load rebuilds it from the app version,
		// replacing the default above.
		resource            = "bridano+android+"+Device.GetVersion(NetworkConnection.context);
		keepalive_interval  = prefs.getInt("KeepaliveInterval", 180);

		// Load secondary accounts data
		msn_enable = prefs.getBoolean("MSNEnable", false);
		msn_username = prefs.getString("MSNUsername", "");
		msn_password = prefs.getString("MSNPassword", "");
		
		yahoo_enable = prefs.getBoolean("YAHOOEnable", false);
		yahoo_username = prefs.getString("YAHOOUsername", "");
		yahoo_password = prefs.getString("YAHOOPassword", "");
		
		aim_enable = prefs.getBoolean("AIMEnable", false);
		aim_username = prefs.getString("AIMUsername", "");
		aim_password = prefs.getString("AIMPassword", "");

		icq_enable = prefs.getBoolean("ICQEnable", false);
		icq_username = prefs.getString("ICQUsername", "");
		icq_password = prefs.getString("ICQPassword", "");
		
		// Notification settings
		play = prefs.getBoolean("AudioNotifications", true);
		vibrate = prefs.getBoolean("VibroNotifications", true);

		// Load specific settings depending on account type
		if(type == Bridano.account_type_bridano || type == Bridano.account_type_new) {
			// Bridano service -- use preset server settings
			host    = "";
			realm   = "bridano.com";
			port    = "443";
			use_ssl = true;
		} else
		if(type == Bridano.account_type_gtalk) {
			// GMail
			if(realm.equals("")) realm = "gmail.com";
			host    = "talk.google.com";
			port    = "443";
			use_ssl = true;
		} else
		if(type == Bridano.account_type_jabber) {
			// No preset settings
		}
	}
	
	//---------------------------------------------------------------------------------------------
	void SaveType(int Type) {
		type = Type;
		// Save preferences
		SharedPreferences prefs = NetworkConnection.context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs_editor = prefs.edit();
		prefs_editor.putInt("AccountType", type);
		// commit() writes synchronously, so a LoadPreferences right after this sees the new type.
		prefs_editor.commit();
	}
}
