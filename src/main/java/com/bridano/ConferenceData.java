/*
 * Keeps one group chat's occupants in a table keyed by full JID, along with the room's nick,
 * password and autojoin flag. LoadData and SaveData read and write those settings in a preferences
 * file for each room. The presence and error handlers update the table and post join, leave,
 * change or error lines to the room's chat view, if one is open, through the shared handler.
 * StampToDate turns a compact timestamp into a short day/month form.
 */
package com.bridano;

import android.content.Context;
import android.content.SharedPreferences;

import com.telnobex.FastXml;
import com.telnobex.ZTime;

import java.util.Hashtable;

// holds conference members inside the hashtable
public class ConferenceData{

	public static String[] predefined_rooms =
	{
	   "braaivleis@conference.chatserver.example",
	   "bridano@conference.jabber.ru",
	   "chat@conference.jabber.org",
	   "android@conference.jabber.org",
	   "garag@conference.jabber.ru",
	   "indochat@conference.jabber.ru",
	   "indonesia@conferene.jabber.org"
	};

	/**
	 * Occupants keyed by the full JID from presence, so each nick in the room has one entry;
	 * ProcessFullJID adds, updates and removes entries.
	 */
	public Hashtable<String, RosterItem> roster = new Hashtable<String, RosterItem>();
	public String conf_bare_jid = "";
	public String my_full_jid = "";
	public String nick = "";
	public String password = "";
	public boolean autojoin = false;


	/**
	 * Builds a fresh object for the given room; settings missing from the preferences default to
	 * false and empty strings, and the roster starts empty.
	 */
	public static ConferenceData LoadData(Context c, String JID)
	{
		ConferenceData d = new ConferenceData();
		d.conf_bare_jid = JID;

		// The preferences name is "Bridano." plus the bare JID, so each room has its own file, and
		// SaveData must build the same name for the values to be read back.
		SharedPreferences Settings =
		c.getSharedPreferences("Bridano." + JID, 0);

		d.autojoin = Settings.getBoolean("AutoJoin", false);
		d.nick = Settings.getString("Nick", "");
		d.password = Settings.getString("Password", "");
		return d;
	}

	public void SaveData(Context c)
	{
		SharedPreferences Settings =
		c.getSharedPreferences("Bridano." + conf_bare_jid, 0);

		SharedPreferences.Editor preferencesEditor = Settings.edit();
		
		preferencesEditor.putBoolean("AutoJoin", autojoin);
		preferencesEditor.putString("Nick", nick);
		preferencesEditor.putString("Password", password);

		// commit writes synchronously, so a LoadData right after sees the new values.
		preferencesEditor.commit();
	}


	// show an error reported by the conference in its chat
	public void ProcessError(String fulljid, String ErrorCode, String ErrorText, FastXml X)
	{
		int i = fulljid.indexOf("/");
		String from_nick = fulljid.substring(i+1);


		// fulljid might only be a bare jid (no nick)
		RosterItem item = roster.get(fulljid);
		final String error_code = ErrorCode;
		final String error_text = ErrorText;

		// Only an already open chat gets the error line; with none, the error is not shown
		// anywhere.
		final ChatView chat =
		Bridano.chat_manager_view.getChat(conf_bare_jid,
		false);

		if(chat != null)
		{

			Runnable ShowDialog = new Runnable()
			{
				public void run()
				{
					chat.addConfLineSystem(conf_bare_jid, "*Error "+error_code+"* "+error_text, ZTime.getDate());
				}
			};
	
			// The line is added by a runnable posted to the shared handler, so the chat view is
			// touched on that handler's thread rather than the caller's.
			Bridano.uiHandler.post(ShowDialog);

		}

	}

	// get occupants messages or our own status details
	public void ProcessFullJID(String fulljid, RosterItem.PresenceTypes type, String status, FastXml X)
	{
		// With no slash, indexOf gives -1 and substring(0) keeps the whole JID as the nick, so
		// "room@host" stays "room@host".
		int i = fulljid.indexOf("/");
		final String from_nick = fulljid.substring(i+1);


		// X
		//  <item affiliation="none" role="participant"/>
		//  -or- 
		//  <item affiliation="none" role="participant" jid="...">
		//    <reason>reason is here</reason>
		//  </item>

		final String affiliation = X.child("item").attr("affiliation");
		final String role = X.child("item").attr("role");
		final String jid = X.child("item").attr("jid");

		// fulljid might only be a bare jid (no nick)
		RosterItem item = roster.get(fulljid);
		final String s = status;

		final ChatView chat =
		Bridano.chat_manager_view.getChat(conf_bare_jid,
		false);

		// A presence from an unknown occupant that is not offline counts as a join; role,
		// affiliation and jid are stored on the new item so the update branch below finds them
		// equal and posts no second, change line.
		if(item == null && type != RosterItem.PresenceTypes.offline)
		{
			item = new RosterItem(fulljid, RosterItem.ContactTypes.conference_member, from_nick,
			type, s);

			item.SetDisplay();

			item.role = role;
			item.affiliation = affiliation;
			item.jid = jid;
					
			roster.put(fulljid, item);


			if(chat != null)
			{
				Runnable ShowDialog = new Runnable() 
				{
					public void run() 
					{
						// join
						if(jid.length() > 0)
						{
							chat.addConfLineJoin(from_nick +
							" "+RosterItem.GetJID(jid), role, s, ZTime.getDate());
						}else
							chat.addConfLineJoin(from_nick, role, s, ZTime.getDate());
					}
				};

				Bridano.uiHandler.post(ShowDialog);
			}

		}
	

		// An offline presence removes the entry, even when none existed, and still posts a leave
		// line if the chat is open.
		if(type == RosterItem.PresenceTypes.offline)
		{
			String off_status = X.child("status").text();
			String off_status_code = X.child("status").attr("code");

			roster.remove(fulljid);

			if(chat != null)
			{
				String action = "has left";
				// The status code picks the wording; any other code, or none, keeps "has left".
				if (off_status_code.equals("307")) action = "has been kicked";
				if (off_status_code.equals("301")) action = "has been banned";
				if (off_status_code.equals("322")) action = "is not a member";

				final String act = action;
				final String result = off_status;

				Runnable ShowDialog = new Runnable() 
				{
					public void run() 
					{
						chat.addConfLineLeave(from_nick, role, act, result, ZTime.getDate());
					}
				};
	
				Bridano.uiHandler.post(ShowDialog);

			}


		}else
		{
			// update
			item.SetPresenceType(type);
			// Reached for new and known occupants alike; item is non-null here because any
			// non-offline presence without an entry was just created above.
			item.SetPresenceStatus(status);

			// notify user if something changed
			// in the group
			if(chat != null)
			{
				// A change line is posted only when role or affiliation differ; with no open chat
				// the stored role and affiliation are left as they were.
				if( (!item.role.equals(role)) || 
				  (!item.affiliation.equals(affiliation)))
				{
					item.role = role;
					item.affiliation = affiliation;

					Runnable ShowDialog = new Runnable()
					{
						public void run()
						{
							if(jid.length() > 0)
							{
							 chat.addConfLineChange(from_nick + " " +
							 RosterItem.GetJID(jid),
							 role, s, ZTime.getDate());
							}else
								chat.addConfLineChange(from_nick, role, s, ZTime.getDate());
						}
					};
	
					Bridano.uiHandler.post(ShowDialog);
				}
			}
		}
	}

	// incoming : 20100701T08:49:11
	// outgoing : 01/07 08:49
	public static String StampToDate(String Stamp)
	{
		String[] a = Stamp.split("T");
		// Without exactly one "T" the fixed string "00/00 00:00" is returned; a time not in three
		// colon parts gives "11/11 11:11".
		if(a.length != 2)
			return "00/00 00:00";
		
		a = a[1].split(":");
		if(a.length != 3)
			return "11/11 11:11";

		// Date fields are cut by position from the start of the stamp, so it must begin with eight
		// digits; "20100701T08:49:11" gives day "01", month "07", hour "08", minute "49", and
		// seconds are dropped.
		String Y = Stamp.substring(0,4);
		String M = Stamp.substring(4,6);
		String D = Stamp.substring(6,8);

		String h = a[0];
		String m = a[1];

		return D + "/" + M + " " + h + ":" + m;

	}

}
