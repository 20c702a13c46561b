/*
 * Models one roster contact: its bare address, the full addresses (bare address plus a resource
 * after "/") it is present on with their presence, and the display text, icon name, sound and
 * transport id derived from them. Presence changes come in through AddFullJID and RemoveFullJID,
 * which keep presence_type in step with the jids table. SetDisplay rebuilds display from
 * contact_type, contact_name and bare_jid, but only SetContactName and the full constructor call
 * it, so a later type or JID change leaves display stale until SetDisplay is called again. Static
 * helpers split addresses, classify them and map show strings and ints to the enums, and
 * RosterComparator orders roster keys by display text.
 */
package com.bridano;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

// RosterItem is a temlate for an individual contact with name and status
public class RosterItem {
	/**
	 * Int codes used by toInt and fromInt follow declaration order, from 0 for jabber to 12 for
	 * conference_member.
	 */
	public static enum ContactTypes {
		jabber, gtalk, bridano, msn, yahoo, icq, aim, sip, gizmo, phone, talkster, conference, conference_member;
		public static int getSize() {
			return 12;
		}

		/**
		 * Inverse of fromInt, so toInt(fromInt(i)) == i for every i in 0..12; a null argument
		 * throws from the switch.
		 */
		public static int toInt(ContactTypes en) {
			switch (en) {
			case jabber: return 0;
			case gtalk: return 1;
			case bridano: return 2;
			case msn: return 3;
			case yahoo: return 4;
			case icq: return 5;
			case aim: return 6;
			case sip: return 7;
			case gizmo: return 8;
			case phone: return 9;
			case talkster: return 10;
			case conference: return 11;
			case conference_member: return 12;
			}
			return -1;
		}

		public static ContactTypes fromInt(int i) {
			switch (i) {
			case 0: return jabber;
			case 1: return gtalk;
			case 2: return bridano;
			case 3: return msn;
			case 4: return yahoo;
			case 5: return icq;
			case 6: return aim;
			case 7: return sip;
			case 8: return gizmo;
			case 9: return phone;
			case 10: return talkster;
			case 11: return conference;
			case 12: return conference_member;
			}
			// Any code outside 0..12 yields null, so callers must check the result.
			return null;
		}
	};
	/**
	 * Presence levels, coded 0..7 in declaration order by fromInt and toInt.
	 */
	public static enum PresenceTypes {
		online, chat, dnd, away, xa, na, invisible, offline;
		public static PresenceTypes fromInt(int i) {
			switch (i) {
			case 0: return online;
			case 1: return chat;
			case 2: return dnd;
			case 3: return away;
			case 4: return xa;
			case 5: return na;
			case 6: return invisible;
			case 7: return offline;
			}
			// Unknown codes fall back to online rather than null, unlike ContactTypes.fromInt.
			return online;
		}

		public static int toInt(PresenceTypes i) {
			switch (i) {
			case online: return 0;
			case chat: return 1;
			case dnd: return 2;
			case away: return 3;
			case xa: return 4;
			case na: return 5;
			case invisible: return 6;
			case offline: return 7;
			}
			return 0;
		}
		
		
	};
	
	public static final int STATUS_MAX_LINES = 3;
	public static final float STATUS_TEXT_HEIGHT = 0.8f;

	public String presence_status;
	public PresenceTypes presence_type;
	public ContactTypes contact_type;
	public String contact_name;
	public String bare_jid;
	public String subscription;
	public String display;
	public String avatar;
	public String active_jid;
	public ConferenceData conf_data;
	public String role;
	public String affiliation;
	public String jid;
	public String vcard;
	
	/**
	 * Full JIDs the contact is present on, each with its last reported presence; RemoveFullJID
	 * treats an empty table as offline.
	 */
	public Hashtable<String, PresenceTypes> jids = new Hashtable<String, PresenceTypes>();
	
	/**
	 * After this constructor every String field is empty rather than null, so the equals and
	 * indexOf calls made on them in this class do not meet null.
	 */
	public RosterItem() {
		presence_status = "Offline";
		presence_type = PresenceTypes.offline;
		contact_type = ContactTypes.jabber;
		contact_name = "";
		bare_jid = "";
		subscription = "";
		display = "";
		avatar = "";
		active_jid = "";
		conf_data = null;
		role = "";
		affiliation = "";
		jid = "";
		vcard = "";
	}
	
	/**
	 * active_jid starts equal to the bare JID, and display is assigned last because SetDisplay
	 * reads contact_type, contact_name and bare_jid, all set above.
	 */
	public RosterItem(String BareJID, ContactTypes ContactType, String ContactName, PresenceTypes PresenceType, String PresenceStatus) {
		presence_status = PresenceStatus;
		presence_type = PresenceType;
		contact_type = ContactType;
		contact_name = ContactName;
		bare_jid = BareJID;
		active_jid = BareJID;
		subscription = "";
		avatar = "";
		conf_data = null;
		role = "";
		affiliation = "";
		jid = "";
		vcard = "";
		SetDisplay();
	}

	/**
	 * Does not touch display; call SetDisplay afterwards if the new type should change it.
	 */
	public void SetContactType(ContactTypes ContactType) {
		contact_type = ContactType;
	}

	/**
	 * A non-empty name takes priority in SetDisplay for most types, so display is recomputed at
	 * once.
	 */
	public void SetContactName(String ContactName) {
		contact_name = ContactName;
		SetDisplay();
	}

	public void SetPresenceType(PresenceTypes PresenceType) {
		presence_type = PresenceType;
	}

	public void SetPresenceStatus(String PresenceStatus) {
		presence_status = PresenceStatus;
	}

	public void SetSubscription(String Subscription) {
		subscription = Subscription;
	}

	public void SetAvatar(String Avatar) {
		if(avatar.equals(Avatar) == false) {
			avatar = Avatar;
		}
	}
	
	/**
	 * Leaves display and active_jid unchanged.
	 */
	public void SetJID(String BareJID) {
		bare_jid = BareJID;
	}
	
	/**
	 * The reported presence becomes the contact's presence, so the most recent update wins
	 * whatever resource sent it. A Jid not seen before also resets active_jid to the bare JID,
	 * while a repeat update leaves it. Hashtable rejects null keys and values, so Jid and P must
	 * be non-null.
	 */
	public void AddFullJID(String Jid, PresenceTypes P) {
		if(jids.get(Jid) == null) {
			active_jid = bare_jid;
		}
		jids.put(Jid, P);
		presence_type = P;
	}
	
	/**
	 * Removing an absent Jid changes nothing in the table, but presence is still re-derived:
	 * offline when empty, otherwise the presence of whichever key the Hashtable iterator yields
	 * first, not necessarily the latest.
	 */
	public void RemoveFullJID(String Jid) {
		jids.remove(Jid);
		
		if(jids.size() == 0) {
			presence_type = PresenceTypes.offline;
		}
		else {
	    Set<String> keyset = jids.keySet();
	    Iterator iter = keyset.iterator();
	    while(iter.hasNext()) {
	    	String key = (String)iter.next();
	    	presence_type = jids.get(key);
	    	break;
	    }
		}
		// Reset in every case, so GetCallableFullJID searches the table again on its next call.
		active_jid = bare_jid;
	}
	
	/**
	 * Returns active_jid if it already has a resource, otherwise the first key with "/bridano",
	 * then "/TelnoBex", then "/Talk.v", then any key with a resource, else the bare JID. Example:
	 * with one key holding a plain resource and another holding "/Talk.v", the third pass returns
	 * the second key.
	 */
	public String GetCallableFullJID() {
		if(active_jid.indexOf("/") > -1) return active_jid;
		
	    Set<String> keyset = jids.keySet();
	    Iterator iter = keyset.iterator();
	    while(iter.hasNext()) {
	    	String key = (String)iter.next();
	    	// indexOf > 0 needs at least one character before the marker; within each pass keys
	    	// come in Hashtable order.
	    	if(key.indexOf("/bridano") > 0) return key;
	    }

	    iter = keyset.iterator();
	    while(iter.hasNext()) {
	    	String key = (String)iter.next();
	    	if(key.indexOf("/TelnoBex") > 0) return key;
	    }
	    
	    iter = keyset.iterator();
	    while(iter.hasNext()) {
	    	String key = (String)iter.next();
	    	if(key.indexOf("/Talk.v") > 0) return key;
	    }
	    
	    iter = keyset.iterator();
	    while(iter.hasNext()) {
	    	String key = (String)iter.next();
	    	if(key.indexOf("/") > 0) return key;
	    }
	    
	    return bare_jid;
	}
	
	/**
	 * Each full JID followed by a newline, in table order; an empty string when there are none.
	 */
	public String GetFullJIDText() {
	    Set<String> keyset = jids.keySet();
	    Iterator iter = keyset.iterator();
	    String fulljids = "";
	    while(iter.hasNext()) {
	    	String key = (String)iter.next();
	    	fulljids += key + "\n";
	    }
	    return fulljids;
	}
	
	public int GetNumOfFullJIDs() {
		return jids.size();
	}
	
	/**
	 * An empty show counts as online; anything unrecognised, "invisible" included, gives offline.
	 * Show must be non-null.
	 */
	public static PresenceTypes TranslatePresenceType(String Show) {
		if(Show.equals("online") || Show.equals("")) return PresenceTypes.online;
		if(Show.equals("chat")) return PresenceTypes.chat;
		if(Show.equals("dnd")) return PresenceTypes.dnd;
		if(Show.equals("away")) return PresenceTypes.away;
		if(Show.equals("xa")) return PresenceTypes.xa;
		if(Show.equals("na")) return PresenceTypes.na;
		if(Show.equals("offline")) return PresenceTypes.offline;
		return PresenceTypes.offline;
	}
	
	public static ContactTypes GetJIDType(String JID) {
		if (Roster._conflist.contains(JID)) return ContactTypes.conference;
		if(JID.indexOf("/Talk.v") > 0) return ContactTypes.gtalk;
		if (JID.indexOf("/bridano") > 0) return ContactTypes.bridano;
		if(JID.indexOf(XMPPService.TELNOBEX_SERVICE) >= 0) return ContactTypes.sip;
		// Escaped local parts containing "%" or "_at_" on this domain become sip here, before the
		// later plain domain test would class them as phone.
		if((JID.indexOf("@" + XMPPService.TELNOBEX_DOMAIN) > 0)) {
			if((JID.indexOf("%") > 0) || (JID.indexOf("_at_") > 0)) {
				return ContactTypes.sip;	
			}
		}
		if(JID.indexOf("@icq.") > 0) return ContactTypes.icq;
		if(JID.indexOf("@msn.") > 0) return ContactTypes.msn;
		if(JID.indexOf("@aim.") > 0) return ContactTypes.aim;
		if(JID.indexOf("@yahoo.") > 0) return ContactTypes.yahoo;
		if(JID.indexOf("@" + XMPPService.TELNOBEX_DOMAIN) > 0) return ContactTypes.phone;
		if(JID.indexOf("@talkster") > 0) return ContactTypes.talkster;
		if(JID.indexOf("@chat.gizmoproject.com") > 0 || JID.indexOf("@gizmo5.com") > 0) return ContactTypes.gizmo;
		if((JID.indexOf("@conference.") > 0) || (JID.indexOf("@chat.") > 0)) return ContactTypes.conference;
		return ContactTypes.jabber;
	}
	
	/**
	 * Example: "Room@Host/Nick" gives "room@host"; without "/" the whole string is only
	 * lower-cased.
	 */
	public static String GetJID(String FullJID) {
		int i = FullJID.indexOf("/");
		if(i < 0) {
			return FullJID.toLowerCase();
		} else {
			return FullJID.substring(0, i).toLowerCase();
		}
	}
	
	public String GetDisplay() {
		return display;
	}
	
	/**
	 * Conference members show nick above room; phone contacts show the local part above the name;
	 * other types show a non-empty contact_name, else a form of bare_jid chosen by type. Every
	 * branch assigns display.
	 */
	public void SetDisplay() {
		int i;
		if(contact_type == ContactTypes.conference_member) {
			String conf = GetJID(bare_jid);
			String nick = GetResourcePart(bare_jid);
			display = nick + "\n" + conf;
		}
		else if (contact_type == ContactTypes.phone) {
			i = bare_jid.indexOf("@");
			// No "@" means no local part to show, so only the name is used.
			if (i < 0)
				display = contact_name;
			else
				display = bare_jid.substring(0, i) + "\n" + contact_name;
		} else if (contact_name.length() > 0) {
			display = contact_name;
		} else if (contact_type == ContactTypes.talkster || contact_type == ContactTypes.phone) {
			i = bare_jid.indexOf("@");
			if(i < 0) {
				display = bare_jid;
			} else {
				display = bare_jid.substring(0, i);
			}
		}
		else if (contact_type == ContactTypes.msn || contact_type == ContactTypes.yahoo || contact_type == ContactTypes.aim || contact_type == ContactTypes.icq || contact_type == ContactTypes.sip) {
			// With no "@" the whole JID is taken; "_at_" and "%" escapes are turned back into "@".
			// Example: "u%d@gw" shows "u@d".
			i = bare_jid.indexOf("@");
			if (i < 0)
				i = bare_jid.length();
			display = bare_jid.substring(0, i).replaceAll("_at_", "@").replace("%", "@");
		} else {
			display = bare_jid;
		}
	}
	
	/**
	 * The test is i > 0, so a "/" at index 0 also yields an empty string.
	 */
	public static String GetResourcePart(String FullJID) {
		int i = FullJID.indexOf("/");
		if(i > 0) {
			return FullJID.substring(i + 1);
		}
		else {
			return "";
		}
	}
	
	/**
	 * gtalk, jabber, bridano and gizmo keep the bare JID; other types take the part before "@" and
	 * unescape "%" and "_at_" to "@". Neither replaceAll pattern holds regex metacharacters, so
	 * both match literally.
	 */
	public String GetIDforTransport() {
		String id;
		if((contact_type == ContactTypes.gtalk) || (contact_type == ContactTypes.jabber) ||
			(contact_type == ContactTypes.bridano) || (contact_type == ContactTypes.gizmo)) {
			id = bare_jid;
		} else {
	    int i = bare_jid.indexOf("@");
	    if(i < 0) {
	    	id = bare_jid;
	    } else {
	    	id = bare_jid.substring(0, i);
	    }
	    id = id.replaceAll("%", "@").replaceAll("_at_", "@");
		}
    return id;
	}
	
	/**
	 * -1 marks sip, phone and talkster as having no sound resource; conference and every other
	 * type use the generic message sound.
	 */
	public int GetSoundIDforIM() {
		int idx;
		switch(contact_type) {
		case msn: idx = R.raw.msn_im; break; 
		case yahoo: idx = R.raw.yahoo_im; break;
		case icq: idx = R.raw.icq_im; break;
		case aim: idx = R.raw.aim_im; break;
		case sip: idx = -1; break;
		case phone: idx = -1; break;
		case talkster: idx = -1; break;
		case conference: idx = R.raw.message; break;
		default: idx = R.raw.message; break;
		}
		return idx;
	}

	/**
	 * Builds an icon name from type and presence; each type lists only the presences it has icons
	 * for, and the rest fall to the bare type name. Example: gtalk with xa gives "gtalk".
	 */
	public String GetIcon() {
		String icon;

		switch(contact_type) {
		case jabber:
			switch(presence_type) {
			case online: icon = "jabber_online"; break;
			case chat: icon = "jabber_chat"; break;
			case dnd: icon = "jabber_dnd"; break;
			case away: icon = "jabber_away"; break;
			case xa: icon = "jabber_xa"; break;
			case offline: icon = "jabber_offline"; break;
			default: icon = "jabber"; break;
			}
			break;
		case gtalk:
			switch(presence_type) {
			case online: icon = "gtalk_online"; break;
			case dnd: icon = "gtalk_dnd"; break;
			case away: icon = "gtalk_away"; break;
			case offline: icon = "gtalk_offline"; break;
			default: icon = "gtalk"; break;
			}
			break;
		case bridano:
			switch(presence_type) {
			case online: icon = "bridano_online"; break;
			case chat: icon = "bridano_chat"; break;
			case dnd: icon = "bridano_dnd"; break;
			case away: icon = "bridano_away"; break;
			case xa: icon = "bridano_xa"; break;
			case offline: icon = "bridano_offline"; break;
			default: icon = "bridano"; break;
			}
			break;
		case msn:
			switch(presence_type) {
			case online: icon = "msn_online"; break;
			case dnd: icon = "msn_dnd"; break;
			case away: icon = "msn_away"; break;
			case offline: icon = "msn_offline"; break;
			default: icon = "msn"; break;
			}
			break;
		case yahoo: 
			switch(presence_type) {
			case online: icon = "yahoo_online"; break;
			case dnd: icon = "yahoo_dnd"; break;
			case away: icon = "yahoo_away"; break;
			case offline: icon = "yahoo_offline"; break;
			default: icon = "yahoo"; break;
			}
			break;
		case icq:
			switch(presence_type) {
			case online: icon = "icq_online"; break;
			case dnd: icon = "icq_dnd"; break;
			case away: icon = "icq_away"; break;
			case na: icon = "icq_na"; break;
			case offline: icon = "icq_offline"; break;
			default: icon = "icq"; break;
			}
			break;
		case aim: 
			switch(presence_type) {
			case online: icon = "aim_online"; break;
			case dnd: icon = "aim_dnd"; break;
			case away: icon = "aim_away"; break;
			case na: icon = "aim_na"; break;
			case offline: icon = "aim_offline"; break;
			default: icon = "aim"; break;
			}
			break;
		case sip:
			switch(presence_type) {
			case online: icon = "sip_online"; break;
			case offline: icon = "sip_offline"; break;
			default: icon = "sip"; break;
			}
			break;
		case gizmo:
			switch(presence_type) {
			case online: icon = "gizmo_online"; break;
			case dnd: icon = "gizmo_dnd"; break;
			case away: icon = "gizmo_away"; break;
			case offline: icon = "gizmo_offline"; break;
			default: icon = "gizmo"; break;
			}
			break;
		case phone:
			switch(presence_type) {
			case online: icon = "pstn_online"; break;
			case offline: icon = "pstn_offline"; break;
			default: icon = "pstn"; break;
			}
			break;
		case talkster:
			switch(presence_type) {
			case online: icon = "talkster_online"; break;
			case offline: icon = "talkster_offline"; break;
			default: icon = "talkster"; break;
			}
			break;
		case conference:
			switch(presence_type) {
			case online: icon = "conference_online"; break;
			case offline: icon = "conference_offline"; break;
			default: icon = "conference"; break;
			}
			break;
		case conference_member:
			// Rank icons ignore presence and are checked in this order, so an owner who is also a
			// moderator shows muc_owner.
			if(affiliation.equals("owner")) icon = "muc_owner";
			else if(affiliation.equals("admin")) icon = "muc_admin";
			else if(role.equals("moderator")) icon = "muc_moderator";
			else {
			switch(presence_type) {
			case online: icon = "jabber_online"; break;
			case chat: icon = "jabber_chat"; break;
			case dnd: icon = "jabber_dnd"; break;
			case away: icon = "jabber_away"; break;
			case xa: icon = "jabber_xa"; break;
			case offline: icon = "jabber_offline"; break;
			default: icon = "jabber"; break;
			}}
			break;
		// Every ContactTypes value has its own case; this branch still lets the compiler see icon
		// as assigned on all paths.
		default: 
			switch(presence_type) {
			case online: icon = "jabber_online"; break;
			case chat: icon = "jabber_chat"; break;
			case dnd: icon = "jabber_dnd"; break;
			case away: icon = "jabber_away"; break;
			case xa: icon = "jabber_xa"; break;
			case offline: icon = "jabber_offline"; break;
			default: icon = "jabber"; break;
			}
			break;
		}

		return icon;
	}
	
	/**
	 * conference_member has no case and gets the placeholder text.
	 */
	public String GetContactTypeText() {
		String text;
		
		switch(contact_type) {
		case jabber: text = "Jabber"; break;
		case gtalk: text = "Google Talk"; break;
		case bridano: text = "Bridano"; break;
		case msn: text = "MSN Messenger"; break;
		case yahoo: text = "Yahoo!";; break;
		case icq: text = "ICQ"; break;
		case aim: text = "AIM"; break;
		case sip: text = "SIP soft-phone"; break;
		case gizmo: text = "Gizmo5"; break;
		case phone: text =  "Telephone number"; break;
		case talkster: text =  "Talkster FWD"; break;
		case conference: text =  "Jabber Conference (MUC)"; break;
		default: text = "--/--/--"; break;
		}
		
		return text;
	}
	
	public String GetPresenceTypeText() {
		String text;
		
		switch(presence_type) {
		case online: text =  "Online"; break;
		case chat: text =  "Ready for chat"; break;
		case dnd: text =  "Do not disturb!"; break;
		case away: text =  "Away"; break;
		case xa: text =  "Extended away"; break;
		case offline: text =  "Offline"; break;
		case na: text =  "Not available"; break;
		case invisible: text =  "Invisible"; break;
		default: text =  "Online"; break;
		}
		
		return text;
	}
	
	/**
	 * Looks items up in activity.roster._data at every comparison, so the order follows current
	 * display texts. Keys with no item sort after all keys that have one, and two missing keys
	 * compare equal.
	 */
	static class RosterComparator implements Comparator<String> {
		private Bridano activity;
		
		public RosterComparator(Bridano A) {
			super();
			activity = A;
		}

		public int compare(String KeyA, String KeyB) {
			RosterItem ra = activity.roster._data.get(KeyA);
			RosterItem rb = activity.roster._data.get(KeyB);
			if(ra == null) return (rb == null)? 0 : 1;
			if(rb == null) return -1;
			// Both display values must be non-null; texts differing only in case compare as 0, so
			// the keys count as equal.
			return ra.display.compareToIgnoreCase(rb.display);
		}
	}
}
