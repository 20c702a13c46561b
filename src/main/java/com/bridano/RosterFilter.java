/*
 * Decides whether a roster contact is shown, based on three checks: offline status, one hide flag
 * per contact type, and a case-insensitive text search. A new filter shows every type and hides
 * offline contacts; callers then change these settings.
 */
package com.bridano;

import com.bridano.RosterItem.ContactTypes;
import com.bridano.RosterItem.PresenceTypes;

public class RosterFilter {
	public boolean[] hide_contact_type;
	public boolean hide_offline = true;
	public String filter_text = "";
	private String filter_text_l = "";
	
	public RosterFilter() {

		hide_contact_type = new boolean[ContactTypes.getSize()];
		setShowAnyType();
	}
	
	/**
	 * Returns false for an offline contact while hide_offline is set, or for a contact whose type
	 * is flagged. Empty filter text passes everything else. Otherwise it needs a substring match
	 * of the lower-cased filter in the lower-cased display name or status, or in bare_jid as
	 * stored. For example, "Ann" matches a display name of "Joanna".
	 */
	public boolean isVisible(RosterItem item) {
		if (hide_offline && item.presence_type == PresenceTypes.offline) {
			return false;
		}
		for (int i = 0; i < ContactTypes.getSize(); i++) {
			if (item.contact_type == ContactTypes.fromInt(i) && hide_contact_type[i]) {
				return false;
			}
		}
		if (filter_text.length() < 1) {
			return true;
		}
		if (item.GetDisplay().toLowerCase().indexOf(filter_text_l) >= 0 
				|| item.bare_jid.indexOf(filter_text_l) >= 0 
				|| item.presence_status.toLowerCase().indexOf(filter_text_l) >= 0) {
			return true;
		}
		return false;
	}
	
	public String getTextFilter() {
		return filter_text;
	}
	
	/**
	 * Caches the lower-cased text, which isVisible uses for matching.
	 */
	public void setTextFilter(String Text) {
		filter_text = Text;
		filter_text_l =  filter_text.toLowerCase(); 
	}
	
	public void toggle() {
		if (hide_offline) {
			hide_offline = false;
		} else {
			hide_offline = true;
		}
	}
	
	
	
	public void setHideOffline(boolean T) {
		hide_offline = T;
	}
	
	public void setHideAnyType() {
		for (int i = 0; i < ContactTypes.getSize(); i++) {
			hide_contact_type[i] = true;
		}
	}
	
	public void setShowAnyType() {
		for (int i = 0; i < ContactTypes.getSize(); i++) {
			hide_contact_type[i] = false;
		}
	}
	
	public void setHideType(ContactTypes Type) {
		// The flag array is indexed by ContactTypes.toInt, and its size comes from
		// ContactTypes.getSize.
		hide_contact_type[ContactTypes.toInt(Type)] = true;
	}
	
	public void setShowType(ContactTypes Type) {
		hide_contact_type[ContactTypes.toInt(Type)] = false;
	}
	
	public boolean getHideForType(ContactTypes Type) {
		return hide_contact_type[ContactTypes.toInt(Type)];
	}
	
	
}
