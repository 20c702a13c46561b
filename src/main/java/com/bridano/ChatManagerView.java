/*
 * Keeps one ChatView per key (a bare JID) in a Hashtable and mirrors each as a child of an inner
 * horizontal LinearLayout, so the chats sit side by side in this horizontally scrolling strip. The
 * getChat overloads look a chat up and, when allowed, create it from a placeholder or given
 * RosterItem, add it, then refresh every chat. Scrolling hides every chat's input row before
 * moving to the target chat's left edge. Removing the last chat sends the activity back to the
 * contacts view.
 */
package com.bridano;

import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telnobex.ZMutex;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ChatManagerView extends HorizontalScrollView {

	/**
	 * Keys are the JIDs used by getChat; iteration order is the Hashtable's and is unrelated to
	 * the left-to-right order of the views in ll.
	 */
	public Hashtable<String, ChatView> _chats = new Hashtable<String, ChatView>();
	/**
	 * Exposed only through Wait and Signal, which nothing in this class calls, so callers must
	 * pair them themselves.
	 */
	public ZMutex semaphore = new ZMutex();
	
	public Bridano activity = null;
	public LinearLayout ll = null;
	public Smileys smileys;
	public boolean enable_chat_bubbles = false;
	public boolean forced_scrolling = false;

	public ChatManagerView(Bridano Act) {
		super(Act);
		activity = Act;
		smileys = new Smileys(activity);		
		
		ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		addView(ll);
	}
	
	/**
	 * Stores the flag for chats created later and pushes it to every existing chat; existing chats
	 * are not refreshed here.
	 */
	public void setBubbles(boolean Enable) {
		enable_chat_bubbles = Enable;
		
        Set<String> keyset = _chats.keySet();
        Iterator<String> iter = keyset.iterator();
        while(iter.hasNext()) {
        	String key = iter.next();
    		ChatView item = _chats.get(key);
    		if(item!=null) {
    			item.enable_bubbles = Enable;
    		}
        }
	}		

	public void hideInputs() {
		Set<String> keyset = _chats.keySet();
        Iterator<String> iter = keyset.iterator();
        while(iter.hasNext()) {
        	String key = iter.next();
    		ChatView item = _chats.get(key);
    		if(item!=null) {
    			Bridano.hideOnscreenKeyboard(item.input_box);
    			item.input.setVisibility(View.GONE);        			
    		}
        }      			
	}
	
	public void scrollToChat(String JID) {
		ChatView chat = getItem(JID);
		if(chat!=null) {
			scrollToChat(chat);
		}
	}
	
	/**
	 * Hides all inputs first so no on-screen keyboard stays up for a chat scrolled out of view.
	 * The outer strip moves to the chat's left edge, then the chat's own scroller goes to the
	 * bottom of its content, which shows the newest lines.
	 */
	public void scrollToChat(ChatView chat) {				
		hideInputs();
		
        measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
        chat.sv.measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
				
		smoothScrollTo(chat.getMyLeft(), 0);
		chat.sv.smoothScrollTo(0, chat.ll.getMeasuredHeight());							
	}
	
	/**
	 * Same horizontal move as scrollToChat but leaves the chat's vertical position alone.
	 */
	public void scrollToChatX(ChatView chat) {				
		hideInputs();
		
        measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
				
		smoothScrollTo(chat.getMyLeft(), 0);										
	}
	
	public ChatView getChat(String barejid) {
		ChatView chat;
		chat = getItem(barejid);
		if(chat==null) {			
			// Unknown JIDs get a placeholder roster entry: a jabber contact that is offline with
			// empty strings for the other fields.
			RosterItem new_item = new RosterItem(barejid,RosterItem.ContactTypes.jabber,"",RosterItem.PresenceTypes.offline,"");
			chat = new ChatView(activity, new_item, enable_chat_bubbles);
			addItem(barejid, chat);
			refresh();
		}
		return chat;
	}	
	
	public ChatView getChat(String jid, boolean create) {
		ChatView chat;
		chat = getItem(jid);
		if(chat==null && create) {			
			RosterItem new_item = new RosterItem(jid, RosterItem.ContactTypes.jabber,"",RosterItem.PresenceTypes.offline,"");
			chat = new ChatView(activity, new_item, enable_chat_bubbles);
			addItem(jid, chat);
			refresh();
		}
		return chat;
	}

	/**
	 * The passed or placeholder RosterItem is used only when a new chat is created; for an
	 * existing chat it is ignored.
	 */
	public ChatView getChat(String jid, boolean create, RosterItem new_item) {
		ChatView chat;
		chat = getItem(jid);
		if(new_item==null) {
			new_item = new RosterItem(jid, RosterItem.ContactTypes.jabber, "", RosterItem.PresenceTypes.offline, "");
		}
		if(chat==null && create) {			
			chat = new ChatView(activity, new_item, enable_chat_bubbles);
			addItem(jid, chat);
			refresh();
		}
		return chat;
	}
	
	public ChatView getChat(RosterItem rosterItem) {
		ChatView chat = getItem(rosterItem.bare_jid);
		if(chat==null) {
			chat = new ChatView(activity,rosterItem, enable_chat_bubbles);
			addItem(rosterItem.bare_jid, chat);
			refresh();
		}
		return chat;
	}
	
	public ChatView getChat(RosterItem rosterItem, boolean create) {
		ChatView chat = getItem(rosterItem.bare_jid);
		if(chat==null && create) {
			chat = new ChatView(activity,rosterItem, enable_chat_bubbles);
			addItem(rosterItem.bare_jid, chat);
			refresh();
		}
		return chat;
	}

	/**
	 * Called after every creation so all chats, not just the new one, re-read their state.
	 */
	public void refresh() {
		Set<String> keyset = _chats.keySet();
        Iterator<String> iter = keyset.iterator();
        while(iter.hasNext()) {
        	String key = iter.next();
    		ChatView item = _chats.get(key);
    		if(item!=null) {
    			item.refresh();
    		}
        }
	}
	
	public void Wait() {
		semaphore.Wait();
	}
	
	public void Signal() {
		semaphore.Signal();		
	}
	
	
    public int size() {    	
    	return _chats.size();
    }
    
    public ChatView getItem(String key) {
    	return _chats.get(key);
    }
    
    /**
     * Compares by reference, so only the exact stored instance is found; returns null when absent.
     */
    public String findItem(ChatView Item) {
        Set<String> keyset = _chats.keySet();
        Iterator<String> iter = keyset.iterator();
        while(iter.hasNext()) {
        	String key = iter.next();
    		ChatView item = _chats.get(key);
    		if(item==Item) {
    			return key;
    		}
        }   
        return null;
    }
    
    /**
     * Linear scan with equals, giving the same answer as a direct key lookup.
     */
    public boolean containsItem(String Key) {
        Set<String> keyset = _chats.keySet();
        Iterator<String> iter = keyset.iterator();
        while(iter.hasNext()) {
        	String key = iter.next();
        	if(key.equals(Key)) {
        		return true;
        	}
        }
        return false;
    }
    
    /**
     * Putting an existing key replaces the map entry, but the old view is not removed from ll. The
     * measure call updates ll's size immediately.
     */
    public void addItem(String Key, ChatView Item) {
    	_chats.put(Key, Item);
    	ll.addView(Item);
    	ll.measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
    }

    public void removeItem(String Key) {
    	ChatView item = _chats.remove(Key);
    	if(item!=null) {
    		ll.removeView(item);
    	}    	
    	// Once the last chat is gone the user is told and switched to the contacts view.
    	if(_chats.size()==0) {
    		Toast t = Toast.makeText(activity, "No more active chats!", Toast.LENGTH_LONG);
	    	t.setGravity(Gravity.CENTER, 0, 0);
	    	t.show();
    		activity.switchView(Bridano.ViewTypes.CONTACTS);		
    	}
    }
    
    public void removeItem(ChatView item) {
    	String Key = findItem(item);
    	if(Key!=null) {
    		removeItem(Key);
    	}
    }
   
    /**
     * Returns the first chat, in Hashtable order, whose left edge is strictly less than half a
     * screen from the scroll offset. With SCREEN_WIDTH 480 and scrollX 960, a chat at 960 matches
     * (distance 0), but one at 720 does not (240 is not below 240). Returns null for an empty map.
     */
    public ChatView findCurrentlyViewable() {
        Set<String> keyset = _chats.keySet();
        Iterator<String> iter = keyset.iterator();
        while(iter.hasNext()) {
        	String key = iter.next();
        	ChatView chat = _chats.get(key);
        	if(Math.abs(chat.getMyLeft()-getScrollX())<Device.SCREEN_WIDTH/2) {            			
        		return chat;
        	}
        }       	
        return null;
    }
}
