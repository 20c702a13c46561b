/*
 * Shows short-lived notification bars for calls, file transfers and general notices, stacked in a
 * vertical LinearLayout. Each bar is a BubbleBar held in the _bubbles table under a string key and
 * also added as a child view. addItem and removeItem keep the table and the child list in step,
 * and each create method first removes any bar already under its key, so at most one bar per key
 * is on screen. Call and transfer bars start or stop sounds through the activity's player, and
 * some taps write a short XML command to activity.xmpp_service_socket. The ZMutex is reached only
 * through Wait and Signal, for callers to bracket work on this view.
 */
package com.bridano;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridano.utils.AppUtils;
import com.telnobex.ZMutex;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class BubbleView extends LinearLayout
{	
	/**
	 * Maps each key to its bar: the plain name for createBubble, FullJID for call bars, and
	 * FullJID plus "-" plus SID for transfer bars. Hashtable accepts no null keys or values, so
	 * get, put and remove throw on a null key.
	 */
	public Hashtable<String, BubbleBar> _bubbles;	
	/**
	 * Lock reached through Wait and Signal. No method in this class takes it by itself, so any
	 * locking around the table is up to callers.
	 */
	public ZMutex semaphore = null;
	/**
	 * Call bar states for createCallBubble. Each value selects one branch there, and that branch
	 * sets the sound action, the bar style and what a tap on the text sends.
	 */
	public static final int CALL_BUBBLE_INCOMING = 1;
	public static final int CALL_BUBBLE_INCOMING_ACCEPTED = 2;
	public static final int CALL_BUBBLE_OUTGOING = 4;
	public static final int CALL_BUBBLE_OUTGOING_ACCEPTED = 5;	
	public static final int CALL_BUBBLE_INCOMING_ESTABLISHED = 6;
	public static final int CALL_BUBBLE_OUTGOING_ESTABLISHED = 7;	
	/**
	 * Transfer bar states for createFTBubble. Progress, success, cancelled and failed each have an
	 * incoming and an outgoing value that share one branch and differ only in a "From:" or "To:"
	 * prefix.
	 */
	public static final int FT_BUBBLE_INCOMING = 11;
	public static final int FT_BUBBLE_INCOMING_ACCEPTED = 12;
	public static final int FT_BUBBLE_PROGRESS = 13;
	public static final int FT_BUBBLE_OUTGOING = 14;
	public static final int FT_BUBBLE_OUTGOING_ACCEPTED = 15;
	public static final int FT_BUBBLE_SUCCESS = 16;
	public static final int FT_BUBBLE_CANCELLED = 17;
	public static final int FT_BUBBLE_FAILED = 18;
	public static final int FT_BUBBLE_OUTGOING_PROGRESS = 19;
	public static final int FT_BUBBLE_OUTGOING_SUCCESS = 20;
	public static final int FT_BUBBLE_OUTGOING_CANCELLED = 21;
	public static final int FT_BUBBLE_OUTGOING_FAILED = 22;	
	/**
	 * Owning activity. It is the view context and supplies the sound player, the vibration
	 * patterns, the preferences and the service socket.
	 */
	public Bridano activity = null;

	/**
	 * Vertical orientation stacks bars top to bottom in the order they were added. The table and
	 * the lock are created here, so both exist before any create method runs.
	 */
	public BubbleView(Bridano Act)
	{
		super(Act);
		
		_bubbles = new Hashtable<String, BubbleBar>();
		semaphore = new ZMutex();		
		this.setOrientation(LinearLayout.VERTICAL);
		activity = Act;
	}
	
	/**
	 * Shows a general notice bar under BubbleName with a close icon. A tap on the text removes the
	 * bar and then runs click, if one was given. The sound and vibration fire before the
	 * existing-bar check, so replacing a bar alerts again. Returns the new bar, already added and
	 * shown.
	 */
	public BubbleBar createBubble(final String BubbleName, String BubbleText, String logoIconName, final OnClickListener click, int SoundID)
	{		
		activity.play.Play(SoundID);
		// Vibrator plays the pattern once, because a repeat index of -1 means no looping.
		if (activity.play.vibrate)			
			activity.play.vibrator.vibrate(activity.vibro_sequence_notification, -1);
			
		// Any bar under the same name is taken down first. Without this, addItem's put would drop
		// the old entry from the table while its view stayed on screen.
		if (containsItem(BubbleName))
		{
			BubbleBar item = _bubbles.get(BubbleName);
			item.clearAnimation();
			removeItem(BubbleName);
		}
		
		ImageView close_icon = new ImageView(activity);
		close_icon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);		
		// The bar is looked up by name when clicked, not captured here, so the tap removes
		// whatever bar holds this name at that moment.
		close_icon.setOnClickListener(new OnClickListener(){
            public void onClick(View v) 
            {
            	BubbleBar item = getItem(BubbleName);            	
            	if (item!=null)            		
            		item.clearAnimation();
            	removeItem(BubbleName);
            }
        });
		
		// Returning true consumes the long press, so the plain click handler does not also fire
		// for the same touch.
		close_icon.setOnLongClickListener(new OnLongClickListener() {			
            @Override
            public boolean onLongClick(View v) {
            	BubbleBar item = getItem(BubbleName);            	
            	if (item!=null)            		
            		item.clearAnimation();
            	removeItem(BubbleName);
				return true;
			}
        });
		
		// Built with the "bubble_yellow" style at the screen width from Device, and logoIconName
		// is passed as the icon name.
		final BubbleBar item = new BubbleBar(activity, BubbleText, Device.SCREEN_WIDTH, 48, "bubble_yellow", logoIconName, close_icon);
		// The bar is removed before click runs, so the callback already finds this name gone from
		// the table. With click null, the tap only dismisses.
		item.textview.setOnClickListener(new OnClickListener(){
            public void onClick(View v) 
            {            	
            	item.clearAnimation();            	
            	removeItem(BubbleName);
            	if (click!=null)
            		click.onClick(v);            	
            }
        });
			
		// Width fills the parent and height wraps the text.
		item.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
		// The view is appended after the existing bars, so the newest bar sits at the bottom.
		addItem(BubbleName, item);
		// show runs only after the bar is in the view tree.
		item.show();		
		return item;
	}
	
	/**
	 * Shows or replaces the single call bar for a peer. It is keyed by FullJID, so a later state
	 * of the same call takes the old bar's place. Type should be one of the six CALL_BUBBLE_
	 * values; each branch builds a bar and starts or stops the ring and random_tones sounds to fit
	 * the state. Every End button and every text tap sends <reject_call id='SessionID'/>, except
	 * the incoming text tap, which sends accept_call.
	 */
	public BubbleBar createCallBubble(final String FullJID, String Text, final String SessionID, int Type)
	{
		BubbleBar result_item = null;

		// The old bar is removed but still held in result_item, and each matching branch below
		// overwrites it with a fresh bar.
		if (containsItem(FullJID))
		{
			result_item = _bubbles.get(FullJID);			
			result_item.clearAnimation();
			removeItem(FullJID);
		}	

		// Incoming ring. The ring started here is stopped by either End handler below, or by a
		// later INCOMING_ACCEPTED or INCOMING_ESTABLISHED call for the same peer.
		if (Type == CALL_BUBBLE_INCOMING)
		{
			activity.play.Play(R.raw.ring, true);			
			if (activity.play.vibrate)
				activity.play.vibrator.vibrate(activity.vibro_sequence_call, -1);
			// End rejects the call. Its click and long-click handlers do the same things: remove
			// the bar, stop the ring and write the reject.
			TextView close_icon = AppUtils.createWordButton(activity, R.drawable.hangup, "End");
			close_icon.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {                	
                	BubbleBar item = getItem(FullJID);            	
                	if (item!=null)            		
                		item.clearAnimation();                	               	            	
                	removeItem(FullJID);
                	activity.play.Stop(R.raw.ring);
                	// With no service socket, the bar still closes and the ring still stops, but
                	// no reject is sent.
                	if (activity.xmpp_service_socket!=null)
                	{
                		// SessionID is placed between single quotes as given, so an id of 7 gives
                		// <reject_call id='7'/>.
                		String aCmd = "<reject_call id='" + SessionID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
            });
			
			close_icon.setOnLongClickListener(new OnLongClickListener() {			
	            @Override
	            public boolean onLongClick(View v) {	
	            	BubbleBar item = getItem(FullJID);            	
	            	if (item!=null)            		
	            		item.clearAnimation();                	               	            	
	            	removeItem(FullJID);
	            	activity.play.Stop(R.raw.ring);
	            	if (activity.xmpp_service_socket!=null)
	            	{
	            		String aCmd = "<reject_call id='" + SessionID + "'/>";
	            		activity.xmpp_service_socket.Write(aCmd);
	            	}
					return true;
				}
	        });
			
			final BubbleBar item = new BubbleBar(activity, Text, Device.SCREEN_WIDTH, 48, "bubble_green", "call", close_icon);
			// A text tap accepts the call by removing the bar and writing accept_call. It does not
			// stop the ring itself; the INCOMING_ACCEPTED and INCOMING_ESTABLISHED branches do
			// that.
			item.textview.setOnClickListener(new OnClickListener(){
	            public void onClick(View v)
	            {            	
	            	item.clearAnimation();            	
	            	removeItem(FullJID);	            	
	            	if (activity.xmpp_service_socket!=null)
	                {
	                	String aCmd = "<accept_call id='" + SessionID + "'/>";
	                	activity.xmpp_service_socket.Write(aCmd);
	                }
	            }
	        });	
			result_item = item;			
		}
		
		// Accepted incoming call. The ring gives way to random_tones, which every close path of
		// this bar stops again.
		if (Type == CALL_BUBBLE_INCOMING_ACCEPTED)
		{
			activity.play.Stop(R.raw.ring);
			activity.play.Play(R.raw.random_tones, true);
			
			TextView close_icon = AppUtils.createWordButton(activity, R.drawable.hangup, "End");
			close_icon.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {                	
                	BubbleBar item = getItem(FullJID);            	
                	if (item!=null)            		
                		item.clearAnimation();                	               	            	
                	removeItem(FullJID);
                	activity.play.Stop(R.raw.random_tones);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_call id='" + SessionID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
            });
			
			close_icon.setOnLongClickListener(new OnLongClickListener() {			
	            @Override
	            public boolean onLongClick(View v) {	
	            	BubbleBar item = getItem(FullJID);            	
	            	if (item!=null)            		
	            		item.clearAnimation();                	               	            	
	            	removeItem(FullJID);
	            	activity.play.Stop(R.raw.random_tones);
	            	if (activity.xmpp_service_socket!=null)
	            	{
	            		String aCmd = "<reject_call id='" + SessionID + "'/>";
	            		activity.xmpp_service_socket.Write(aCmd);
	            	}	            	
					return true;
				}
	        });
			
			final BubbleBar item = new BubbleBar(activity, Text, Device.SCREEN_WIDTH, 48, "bubble_yellow", "call", close_icon, false);
			// Unlike the incoming bar, a tap on this bar's text ends the call just as End does.
			item.textview.setOnClickListener(new OnClickListener(){
	            public void onClick(View v)
	            {            	
	            	item.clearAnimation();                	               	            	
                	removeItem(FullJID);
                	activity.play.Stop(R.raw.random_tones);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_call id='" + SessionID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
	        });			
			result_item = item;			
		}
		
		// Established incoming call. Both ring and random_tones are stopped on entry, so none of
		// this bar's handlers touch the player.
		if (Type == CALL_BUBBLE_INCOMING_ESTABLISHED)
		{
			activity.play.Stop(R.raw.ring);
			activity.play.Stop(R.raw.random_tones);
			
			TextView close_icon = AppUtils.createWordButton(activity, R.drawable.hangup, "End");
			close_icon.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {               	                    	
                	BubbleBar item = getItem(FullJID);            	
                	if (item!=null)            		
                		item.clearAnimation();                	               	            	
                	removeItem(FullJID);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_call id='" + SessionID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
            });
			
			close_icon.setOnLongClickListener(new OnLongClickListener() {			
	            @Override
	            public boolean onLongClick(View v) {	
	            	BubbleBar item = getItem(FullJID);            	
	            	if (item!=null)            		
	            		item.clearAnimation();                	               	            	
	            	removeItem(FullJID);
	            	if (activity.xmpp_service_socket!=null)
	            	{
	            		String aCmd = "<reject_call id='" + SessionID + "'/>";
	            		activity.xmpp_service_socket.Write(aCmd);
	            	}	            
					return true;
				}
	        });			
			
			// Uses the "bubble_red" style, shared with OUTGOING_ESTABLISHED, and a text tap
			// rejects like End.
			final BubbleBar item = new BubbleBar(activity, Text, Device.SCREEN_WIDTH, 48, "bubble_red", "call", close_icon, false);
			item.textview.setOnClickListener(new OnClickListener(){
	            public void onClick(View v)
	            {            	
	            	item.clearAnimation();                	               	            	
                	removeItem(FullJID);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_call id='" + SessionID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
	        });				
			result_item = item;			
		}
		
		// Outgoing call being placed. random_tones starts here, and every close path of this bar
		// stops it.
		if (Type == CALL_BUBBLE_OUTGOING)
		{						
			activity.play.Play(R.raw.random_tones, true);			
			
			TextView close_icon = AppUtils.createWordButton(activity, R.drawable.hangup, "End");
			close_icon.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {                	            	
                	BubbleBar item = getItem(FullJID);            	
                	if (item!=null)            		
                		item.clearAnimation();                	               	            	
                	removeItem(FullJID);
                	activity.play.Stop(R.raw.random_tones);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_call id='" + SessionID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
            });
			
			close_icon.setOnLongClickListener(new OnLongClickListener() {			
	            @Override
	            public boolean onLongClick(View v) {	
	            	BubbleBar item = getItem(FullJID);            	
	            	if (item!=null)            		
	            		item.clearAnimation();                	               	            	
	            	removeItem(FullJID);
	            	activity.play.Stop(R.raw.random_tones);
	            	if (activity.xmpp_service_socket!=null)
	            	{
	            		String aCmd = "<reject_call id='" + SessionID + "'/>";
	            		activity.xmpp_service_socket.Write(aCmd);
	            	}	            
					return true;
				}
	        });			
			
			// This outgoing bar uses the green style of the incoming ring and is built without the
			// extra false argument that the accepted and established bars pass.
			final BubbleBar item = new BubbleBar(activity, Text, Device.SCREEN_WIDTH, 48, "bubble_green", "call", close_icon);
			item.textview.setOnClickListener(new OnClickListener(){
	            public void onClick(View v)
	            {            	
	            	item.clearAnimation();                	               	            	
                	removeItem(FullJID);
                	activity.play.Stop(R.raw.random_tones);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_call id='" + SessionID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
	        });					
			result_item = item;			
		}
		
		// Outgoing call accepted. No sound starts or stops on entry, so random_tones from the
		// OUTGOING bar goes on until one of this bar's handlers or the OUTGOING_ESTABLISHED branch
		// stops it.
		if (Type == CALL_BUBBLE_OUTGOING_ACCEPTED)
		{									
			TextView close_icon = AppUtils.createWordButton(activity, R.drawable.hangup, "End");
			close_icon.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {                	            	
                	BubbleBar item = getItem(FullJID);            	
                	if (item!=null)            		
                		item.clearAnimation();                	               	            	
                	removeItem(FullJID);
                	activity.play.Stop(R.raw.random_tones);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_call id='" + SessionID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
            });
			
			close_icon.setOnLongClickListener(new OnLongClickListener() {			
	            @Override
	            public boolean onLongClick(View v) {	
	            	BubbleBar item = getItem(FullJID);            	
	            	if (item!=null)            		
	            		item.clearAnimation();                	               	            	
	            	removeItem(FullJID);
	            	activity.play.Stop(R.raw.random_tones);
	            	if (activity.xmpp_service_socket!=null)
	            	{
	            		String aCmd = "<reject_call id='" + SessionID + "'/>";
	            		activity.xmpp_service_socket.Write(aCmd);
	            	}	            
					return true;
				}
	        });
			
			final BubbleBar item = new BubbleBar(activity, Text, Device.SCREEN_WIDTH, 48, "bubble_yellow", "call", close_icon, false);
			item.textview.setOnClickListener(new OnClickListener(){
	            public void onClick(View v)
	            {            	
	            	item.clearAnimation();                	               	            	
                	removeItem(FullJID);
                	activity.play.Stop(R.raw.random_tones);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_call id='" + SessionID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
	        });		
			result_item = item;			
		}		
			
		// Outgoing call established. random_tones stops on entry, and the handlers here only close
		// the bar and send the reject.
		if (Type == CALL_BUBBLE_OUTGOING_ESTABLISHED)
		{						
			activity.play.Stop(R.raw.random_tones);	
			
			TextView close_icon = AppUtils.createWordButton(activity, R.drawable.hangup, "End");
			close_icon.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {                	            	
                	BubbleBar item = getItem(FullJID);            	
                	if (item!=null)            		
                		item.clearAnimation();                	               	            	
                	removeItem(FullJID);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_call id='" + SessionID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
            });
			
			close_icon.setOnLongClickListener(new OnLongClickListener() {			
	            @Override
	            public boolean onLongClick(View v) {	
	            	BubbleBar item = getItem(FullJID);            	
	            	if (item!=null)            		
	            		item.clearAnimation();                	               	            	
	            	removeItem(FullJID);
	            	if (activity.xmpp_service_socket!=null)
	            	{
	            		String aCmd = "<reject_call id='" + SessionID + "'/>";
	            		activity.xmpp_service_socket.Write(aCmd);
	            	}	            	
					return true;
				}
	        });			
			
			final BubbleBar item = new BubbleBar(activity, Text, Device.SCREEN_WIDTH, 48, "bubble_red", "call", close_icon, false);
			item.textview.setOnClickListener(new OnClickListener(){
	            public void onClick(View v)
	            {            	
	            	item.clearAnimation();                	               	            	
                	removeItem(FullJID);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_call id='" + SessionID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
	        });				
			result_item = item;
		}

		// Shared tail for every call state: the chosen bar is sized, registered under FullJID and
		// shown.
		result_item.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
		addItem(FullJID, result_item);
		result_item.show();		
		return result_item;		
	}
	
	/**
	 * Shows or replaces the bar for one file transfer. It is keyed by FullJID and SID, so several
	 * transfers with the same peer each get their own bar. The text gives the peer from
	 * RosterItem.GetJID, the file name and the size, then either Desc or a status word; the icon
	 * name comes from FSBrowserView.GetIconNameByFile(Name). Incoming offers are accepted or
	 * rejected through the socket, a progress bar stays until it is replaced or closed, and a
	 * completed bar can open the downloaded file.
	 */
	public BubbleBar createFTBubble(final String FullJID, final String SID, final String Name, final String Size, String Desc, int Type)
	{
		BubbleBar result_item = null;		
		// For FullJID "j" and SID "42" the key is "j-42". Every later state of the transfer must
		// pass the same pair so that it replaces this bar.
		final String key = FullJID + "-" + SID;  
		
		if (containsItem(key))
		{
			// As in createCallBubble, the removed bar stays in result_item until a branch replaces
			// it.
			result_item = _bubbles.get(key);
			result_item.clearAnimation();
			removeItem(key);
		}	

		// Incoming offer, announced by the message sound and vibration. The close icon rejects
		// with <reject_file sid='SID'/>, and a tap on the text accepts with accept_file.
		if (Type == FT_BUBBLE_INCOMING)
		{
			activity.play.Play(R.raw.message, false);			
			if (activity.play.vibrate)
				activity.play.vibrator.vibrate(activity.vibro_sequence_notification, -1);			
			
			ImageView close_icon = new ImageView(activity);
			close_icon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);			
			close_icon.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {                	            	
                	BubbleBar item = getItem(key);            	
                	if (item!=null)            		
                		item.clearAnimation();                	               	            	
                	removeItem(key);
                	activity.play.Stop(R.raw.message);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_file sid='" + SID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
            });
			
			close_icon.setOnLongClickListener(new OnLongClickListener() {			
	            @Override
	            public boolean onLongClick(View v) {	
	            	BubbleBar item = getItem(key);            	
	            	if (item!=null)            		
	            		item.clearAnimation();                	               	            	
	            	removeItem(key);
	            	activity.play.Stop(R.raw.message);
	            	if (activity.xmpp_service_socket!=null)
	            	{
	            		String aCmd = "<reject_file sid='" + SID + "'/>";
	            		activity.xmpp_service_socket.Write(aCmd);
	            	}	            
					return true;
				}
	        });			
					
			// Four newline-separated parts (From, File, Size and Desc), which fit setLines(4)
			// below.
			final String Text = "From: " + RosterItem.GetJID(FullJID) + "\n" + "File:" + " " + Name + "\n" + "Size:" + " "+ Size + "\n" + Desc;			
			final BubbleBar item = new BubbleBar(activity, Text, Device.SCREEN_WIDTH, 64, "chat_bubble_grey", FSBrowserView.GetIconNameByFile(Name), close_icon);
			item.textview.setGravity(Gravity.LEFT);
			item.textview.setLines(4);
			item.textview.setOnClickListener(new OnClickListener(){
	            public void onClick(View v)
	            {            	
	            	item.clearAnimation();                	               	            	
                	removeItem(key);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<accept_file sid='" + SID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
	        });			
			result_item = item;			
		}
		
		// Outgoing offer. The close icon withdraws it with reject_file, while a text tap only
		// dismisses the bar and sends nothing.
		if (Type == FT_BUBBLE_OUTGOING)
		{
			activity.play.Play(R.raw.message, false);		
			if (activity.play.vibrate)
				activity.play.vibrator.vibrate(activity.vibro_sequence_notification, -1);			
			
			ImageView close_icon = new ImageView(activity);
			close_icon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);			
			close_icon.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {                	            	
                	BubbleBar item = getItem(key);            	
                	if (item!=null)            		
                		item.clearAnimation();                	               	            	
                	removeItem(key);
                	activity.play.Stop(R.raw.message);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_file sid='" + SID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
            });
			
			close_icon.setOnLongClickListener(new OnLongClickListener() {			
	            @Override
	            public boolean onLongClick(View v) {	
	            	BubbleBar item = getItem(key);            	
	            	if (item!=null)            		
	            		item.clearAnimation();                	               	            	
	            	removeItem(key);
	            	activity.play.Stop(R.raw.message);
	            	if (activity.xmpp_service_socket!=null)
	            	{
	            		String aCmd = "<reject_file sid='" + SID + "'/>";
	            		activity.xmpp_service_socket.Write(aCmd);
	            	}	            
					return true;
				}
	        });			
			
			final String Text = "To: " + RosterItem.GetJID(FullJID) + "\n" + "File:" + " " + Name + "\n" + "Size:" + " "+ Size + "\n" + Desc;			
			final BubbleBar item = new BubbleBar(activity, Text, Device.SCREEN_WIDTH, 64, "chat_bubble_grey", FSBrowserView.GetIconNameByFile(Name), close_icon);
			item.textview.setGravity(Gravity.LEFT);
			item.textview.setLines(4);
			item.textview.setOnClickListener(new OnClickListener(){
	            public void onClick(View v)
	            {            	
	            	item.clearAnimation();                	               	            	
                	removeItem(key);                	
                }
	        });			
			result_item = item;			
		}		
		
		// Progress bar with no sound or vibration, so repeated progress updates stay silent. The
		// close icon still rejects the transfer.
		if (Type == FT_BUBBLE_PROGRESS || Type == FT_BUBBLE_OUTGOING_PROGRESS)
		{			
			ImageView close_icon = new ImageView(activity);
			close_icon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);			
			close_icon.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {                	            	
                	BubbleBar item = getItem(key);            	
                	if (item!=null)            		
                		item.clearAnimation();                	               	            	
                	removeItem(key);
                	activity.play.Stop(R.raw.message);
                	if (activity.xmpp_service_socket!=null)
                	{
                		String aCmd = "<reject_file sid='" + SID + "'/>";
                		activity.xmpp_service_socket.Write(aCmd);
                	}
                }
            });
			
			close_icon.setOnLongClickListener(new OnLongClickListener() {			
	            @Override
	            public boolean onLongClick(View v) {	
	            	BubbleBar item = getItem(key);            	
	            	if (item!=null)            		
	            		item.clearAnimation();                	               	            	
	            	removeItem(key);
	            	activity.play.Stop(R.raw.message);
	            	if (activity.xmpp_service_socket!=null)
	            	{
	            		String aCmd = "<reject_file sid='" + SID + "'/>";
	            		activity.xmpp_service_socket.Write(aCmd);
	            	}	            
					return true;
				}
	        });			
			
			final String Text;			
			
			// Only FT_BUBBLE_PROGRESS reads "From:", and FT_BUBBLE_OUTGOING_PROGRESS reads "To:".
			// The text has three parts, hence setLines(3).
			if (Type == FT_BUBBLE_PROGRESS)			
				Text = "From: " + RosterItem.GetJID(FullJID) + "\n" + "File:" + " " + Name + "\n" + "Size:" + " "+ Size;			
			else
				Text = "To: " + RosterItem.GetJID(FullJID) + "\n" + "File:" + " " + Name + "\n" + "Size:" + " "+ Size;
						
			final BubbleBar item = new BubbleBar(activity, Text, Device.SCREEN_WIDTH, 64, "chat_bubble_grey", FSBrowserView.GetIconNameByFile(Name), close_icon);
			item.textview.setGravity(Gravity.LEFT);
			item.textview.setLines(3);
			// A text tap only stops the animation and leaves the bar in place. The bar stays until
			// the close icon or a later state under the same key removes it.
			item.textview.setOnClickListener(new OnClickListener(){
	            public void onClick(View v)
	            {            	
	            	item.clearAnimation();
                }
	        });				
			result_item = item;			
		}		
		
		// Completed transfer, in either direction, announced with sound and vibration. Closing
		// only dismisses the bar and sends no socket command.
		if (Type == FT_BUBBLE_SUCCESS || Type == FT_BUBBLE_OUTGOING_SUCCESS)
		{
			activity.play.Play(R.raw.message, false);			
			if (activity.play.vibrate)
				activity.play.vibrator.vibrate(activity.vibro_sequence_notification, -1);			
			
			ImageView close_icon = new ImageView(activity);
			close_icon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);			
			close_icon.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {                	            	
                	BubbleBar item = getItem(key);            	
                	if (item!=null)            		
                		item.clearAnimation();                	               	            	
                	removeItem(key);                	
                }
            });
			
			close_icon.setOnLongClickListener(new OnLongClickListener() {			
	            @Override
	            public boolean onLongClick(View v) {	
	            	BubbleBar item = getItem(key);            	
	            	if (item!=null)            		
	            		item.clearAnimation();                	               	            	
	            	removeItem(key);
					return true;
				}
	        });			
			
			final String Text;			
			
			// Only FT_BUBBLE_OUTGOING_SUCCESS reads "To:"; FT_BUBBLE_SUCCESS, the other type that
			// reaches here, reads "From:".
			if (Type == FT_BUBBLE_OUTGOING_SUCCESS)			
				Text = "To: " + RosterItem.GetJID(FullJID) + "\n" + "File:" + " " + Name + "\n" + "Size:" + " "+ Size + "\n" + "Status:" + " " + "COMPLETED";
			else
				Text = "From: " + RosterItem.GetJID(FullJID) + "\n" + "File:" + " " + Name + "\n" + "Size:" + " "+ Size + "\n" + "Status:" + " " + "COMPLETED";
						
			final BubbleBar item = new BubbleBar(activity, Text, Device.SCREEN_WIDTH, 64, "chat_bubble_grey", FSBrowserView.GetIconNameByFile(Name), close_icon);
			item.textview.setGravity(Gravity.LEFT);
			item.textview.setLines(4);
			item.textview.setOnClickListener(new OnClickListener(){
	            public void onClick(View v)
	            {            	
	            	item.clearAnimation();                	               	            	
                	removeItem(key);
                	// The folder comes from the "DownloadPath" preference, with the literal path
                	// as fallback. This handler also runs for outgoing successes and looks in the
                	// same folder.
                	String Path = activity.getSharedPreferences("Bridano", Context.MODE_PRIVATE).getString("DownloadPath", "/sdcard/bridano/downloads");                	
                	// Name is appended to the folder, so a Name like "../x" would point outside
                	// it. The check compares canonical paths and skips ViewFile when the result
                	// leaves the folder.
                	if (isInsideFolder(new File(Path + "/"), new File(Path + "/" + Name)))
                		FSBrowserView.ViewFile(activity, Path + "/" + Name);
                }
	        });				
			result_item = item;			
		}
		
		// Cancelled transfer. Handled like a completed one, but with status CANCELLED and no file
		// action on tap.
		if (Type == FT_BUBBLE_CANCELLED || Type == FT_BUBBLE_OUTGOING_CANCELLED)
		{
			activity.play.Play(R.raw.message, false);			
			if (activity.play.vibrate)
				activity.play.vibrator.vibrate(activity.vibro_sequence_notification, -1);			
			
			ImageView close_icon = new ImageView(activity);
			close_icon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);			
			close_icon.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {                	            	
                	BubbleBar item = getItem(key);            	
                	if (item!=null)            		
                		item.clearAnimation();                	               	            	
                	removeItem(key);                	
                }
            });
			
			close_icon.setOnLongClickListener(new OnLongClickListener() {			
	            @Override
	            public boolean onLongClick(View v) {	
	            	BubbleBar item = getItem(key);            	
	            	if (item!=null)            		
	            		item.clearAnimation();                	               	            	
	            	removeItem(key);
					return true;
				}
	        });			
			
			final String Text;			
			
			// Only FT_BUBBLE_OUTGOING_CANCELLED reads "To:".
			if (Type == FT_BUBBLE_OUTGOING_CANCELLED)			
				Text = "To: " + RosterItem.GetJID(FullJID) + "\n" + "File:" + " " + Name + "\n" + "Size:" + " "+ Size + "\n" + "Status:" + " " + "CANCELLED";
			else
				Text = "From: " + RosterItem.GetJID(FullJID) + "\n" + "File:" + " " + Name + "\n" + "Size:" + " "+ Size + "\n" + "Status:" + " " + "CANCELLED";
						
			final BubbleBar item = new BubbleBar(activity, Text, Device.SCREEN_WIDTH, 74, "chat_bubble_grey", FSBrowserView.GetIconNameByFile(Name), close_icon);
			item.textview.setGravity(Gravity.LEFT);
			item.textview.setLines(4);
			item.textview.setOnClickListener(new OnClickListener(){
	            public void onClick(View v)
	            {            	
	            	item.clearAnimation();                	               	            	
                	removeItem(key);                	
                }
	        });				
			result_item = item;			
		}
		
		// Failed transfer. Same layout as a cancelled one, with status FAILED.
		if (Type == FT_BUBBLE_FAILED || Type == FT_BUBBLE_OUTGOING_FAILED)
		{
			activity.play.Play(R.raw.message, false);			
			if (activity.play.vibrate)
				activity.play.vibrator.vibrate(activity.vibro_sequence_notification, -1);			
			
			ImageView close_icon = new ImageView(activity);
			close_icon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);			
			close_icon.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {                	            	
                	BubbleBar item = getItem(key);            	
                	if (item!=null)            		
                		item.clearAnimation();                	               	            	
                	removeItem(key);                	
                }
            });
			
			close_icon.setOnLongClickListener(new OnLongClickListener() {			
	            @Override
	            public boolean onLongClick(View v) {	
	            	BubbleBar item = getItem(key);            	
	            	if (item!=null)            		
	            		item.clearAnimation();                	               	            	
	            	removeItem(key);
					return true;
				}
	        });			
			
			final String Text;			
			
			if (Type == FT_BUBBLE_OUTGOING_FAILED)			
				Text = "To: " + RosterItem.GetJID(FullJID) + "\n" + "File:" + " " + Name + "\n" + "Size:" + " "+ Size + "\n" + "Status:" + " " + "FAILED";
			else
				Text = "From: " + RosterItem.GetJID(FullJID) + "\n" + "File:" + " " + Name + "\n" + "Size:" + " "+ Size + "\n" + "Status:" + " " + "FAILED";
						
			final BubbleBar item = new BubbleBar(activity, Text, Device.SCREEN_WIDTH, 74, "chat_bubble_grey", FSBrowserView.GetIconNameByFile(Name), close_icon);
			item.textview.setGravity(Gravity.LEFT);
			item.textview.setLines(4);
			item.textview.setOnClickListener(new OnClickListener(){
	            public void onClick(View v)
	            {            	
	            	item.clearAnimation();                	               	            	
                	removeItem(key);
                }
	        });				
			result_item = item;			
		}
		
		// Shared tail: the chosen bar is sized, registered under key and shown. Type should be one
		// of the FT_ values handled above, so that result_item holds the bar for this state.
		result_item.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));		
		addItem(key, result_item);
		result_item.show();		
		return result_item;		
	}
	
	/**
	 * Tells whether file resolves to a path under base. Both paths are made canonical, which
	 * resolves "." and ".." parts and symbolic links. base gets a trailing separator so a sibling
	 * with a longer name does not match: base /d/a and file /d/ab/f compare "/d/a/" with "/d/ab/f"
	 * and fail, while /d/a/f passes. An IOException while resolving returns false.
	 */
	private static boolean isInsideFolder(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			// getCanonicalPath usually drops a trailing separator, so one is added. The root path
			// already ends with one and is left as is.
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Calls refresh on every bar in the table. The order follows the table's keys, not the screen.
	 */
	public void refresh()
	{
		Set<String> keyset = _bubbles.keySet();
		Iterator<String> iter = keyset.iterator();
		
		while (iter.hasNext())
		{
			String key = iter.next();
			BubbleBar item = _bubbles.get(key);			
			if (item!=null)
				item.refresh();			
		}		
	}
	
	/**
	 * Wait and Signal both forward to the same ZMutex, so callers can bracket a group of table
	 * changes with them.
	 */
	public void Wait()
	{
		semaphore.Wait();
	}
	
	public void Signal()
	{
		semaphore.Signal();
	}
	
	/**
	 * Counts the bars in the table. This equals the number of child views as long as every change
	 * goes through addItem and removeItem.
	 */
	public int size()
	{
		return _bubbles.size();
	}
	
	/**
	 * Returns null when no bar is held under key. A null key throws, since Hashtable rejects null.
	 */
	public BubbleBar getItem(final String key)
	{
		return _bubbles.get(key);
	}
	
	/**
	 * Finds a bar's key by reference identity, scanning every entry. Returns null if the bar is
	 * not in the table.
	 */
	public String findItem(BubbleBar Item)
	{
		Set<String> keyset = _bubbles.keySet();
		Iterator<String> iter = keyset.iterator();
		
		while (iter.hasNext())
		{
			String key = iter.next();
			BubbleBar item = _bubbles.get(key);
			if (item == Item)
				return key;
		}
		return null;
	}
	
	/**
	 * Scans the keys with equals, so the answer matches containsKey. A null Key returns false
	 * instead of throwing, because each stored key's equals is called with it.
	 */
	public boolean containsItem(String Key)
	{
		Set<String> keyset = _bubbles.keySet();
		Iterator<String> iter = keyset.iterator();
		
		while (iter.hasNext())
		{
			String key = iter.next();
			if (key.equals(Key))
				return true;
		}
		return false;
	}
	
	/**
	 * put replaces any entry under Key without removing that entry's view, so callers take the old
	 * bar down with removeItem first, as the create methods do.
	 */
	public void addItem(String Key, BubbleBar item)
	{		            
		_bubbles.put(Key, item);
		addView(item);
    }
	
	/**
	 * Does nothing when no bar is held under Key. Otherwise the animation is cleared before the
	 * view is detached.
	 */
	public void removeItem(String Key)
	{
		BubbleBar item = _bubbles.remove(Key); 
		if (item!=null)
		{
			if (item!=null)
				item.clearAnimation();
			removeView(item);
		}
    }
	/**
	 * Removes a bar by reference: findItem supplies its key, and the key-based removeItem does the
	 * rest. A bar not in the table is ignored.
	 */
	public void removeItem(BubbleBar item)
	{		
		String Key = findItem(item);
		if (Key != null)
			removeItem(Key);
		
    }
}
