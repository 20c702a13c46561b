/*
 * Builds one conversation screen: a tab header, a compose row that starts hidden, and a scrolling
 * column with one row per message. Message and conference-event text goes through the smileys'
 * placeSmileys and toHTML and is rendered by Html.fromHtml with the IMG image getter. If rendering
 * throws, it is retried with escaped text that has no smileys, and then shown as plain text. Each
 * row is appended through addLine(TextView). Key and focus handlers send messages and typing
 * notices through the activity, and the context-menu listeners record the contact and chat on the
 * activity.
 */
package com.bridano;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telnobex.ZTime;
import com.bridano.RosterItem.ContactTypes;
import com.bridano.utils.AppUtils;

public class ChatView extends LinearLayout {
	public LinearLayout top;
	public ScrollView sv;
	public LinearLayout ll;
	private Bridano activity;
	private ChatTab tab;
	public AbsoluteLayout input;
	public EditText input_box;
	public TextView input_icon;
	public ImageView typing_icon;
	public View action_view;
	private String my_name, his_name;
	public RosterItem roster_item;
	private IMG img_getter = new IMG();
	public boolean enable_bubbles = false;
	/**
	 * Holds 32000 until onLayout stores the real left edge on a layout change; getMyLeft returns
	 * it.
	 */
	public int left = 32000;
	
	/**
	 * Html.ImageGetter for img sources: sources containing "SMILEYS/" load the drawable from the
	 * smileys set, and any other source is looked up as a drawable resource by name.
	 */
	public class IMG implements Html.ImageGetter{
		public Drawable getDrawable(String source) {
			Drawable d = null; 
		    int id;

		    if(source.indexOf("SMILEYS/")>-1){
		    	// substring(8) removes an 8-character prefix, the length of "SMILEYS/", which
		    	// leaves the smiley name.
		    	String imname = source.substring(8); //remove path
		    	 d = activity.chat_manager_view.smileys.getImageView( imname ).getDrawable();
		    	// Bounds are set to the intrinsic size because the image span draws the drawable
		    	// inside its bounds.
		    	d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		    } else {
		    	//drawable resource?
		    	id = activity.getResources().getIdentifier(source, "drawable", "com.bridano");
		  		// getIdentifier returns 0 when no drawable has that name, so the bridano drawable
		  		// is used instead.
		  		if(id==0){
		  			id = R.drawable.bridano;
		  		}
		  		d = activity.getResources().getDrawable(id);
		  		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		    }
		    
		    return d;
		}
	}
	
/**
 * Builds the views, hides the compose row, works out the two display names, installs the menu
 * listeners and, for non-conference contacts, replays stored history.
 */
public ChatView(Bridano app,RosterItem _roster_item,boolean _enable_bubbles) {
	super(app);
	activity = app;
	roster_item = _roster_item;
	enable_bubbles = _enable_bubbles;
	
	top = new LinearLayout(activity);
	top.setOrientation(LinearLayout.VERTICAL);
	sv = new ScrollView(activity);
	ll = new LinearLayout(activity);
	ll.setOrientation(LinearLayout.VERTICAL);
	ll.setPadding(1, 4, 4, 1);
	sv.addView(ll);
	tab = new ChatTab(activity,roster_item,64,"tab_orange");
	input = new AbsoluteLayout(activity);
	input.setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH,ViewGroup.LayoutParams.WRAP_CONTENT,0,0));

	input_icon = AppUtils.createWordButton(app, app.getResources().getIdentifier("one_smiley", "drawable", "com.bridano"), "Smiley");
	input_icon.measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
	// The icon is measured first so its width can set its position: x = screen width - icon width
	// - 10, so a 480-pixel screen and a 60-pixel icon give x = 410, with y = 4.
	input_icon.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Device.SCREEN_WIDTH-input_icon.getMeasuredWidth()-10,4));

	input_icon.setOnClickListener(new OnClickListener(){
		public void onClick(View v) {
			showSmileySelection();
		}
	});
	input_icon.setOnLongClickListener(new OnLongClickListener(){
		public boolean onLongClick(View v) {
			showSmileySelection();
			return true;
		}
	});
	
	input_box = new EditText(activity){
		@Override
		protected void onFocusChanged(boolean focused, int direction,	Rect previouslyFocusedRect) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
			if(roster_item.contact_type!=ContactTypes.conference){
				if(!focused){
					input.setVisibility(View.GONE);
					activity.sendStopTyping(roster_item.active_jid);
				} else {
					input_icon.bringToFront();
					activity.sendStartTyping(roster_item.active_jid);
				}
			}
		};
		@Override
		public boolean onKeyDown(int key_code,	KeyEvent event) {
			boolean ret=false;
			if(key_code==KeyEvent.KEYCODE_ENTER){
				String msg = getText().toString();
				if(msg.length()<1) return true;
				String date = ZTime.getDate();
				// Conference text is sent to bare_jid and is not added here. One-to-one text is
				// sent to active_jid and echoed with addLine(mine=true), which also writes it to
				// history.
				if(roster_item.contact_type==ContactTypes.conference){
					activity.sendGroupMessage(roster_item.bare_jid, msg);
				} else {
					activity.sendMessage(roster_item.active_jid, msg);					
					addLine( msg,date,true );
				}			
				// After a send the text is cleared and both the keyboard and the compose row are
				// hidden.
				setText("");
				Bridano.hideOnscreenKeyboard(input_box);
				input.setVisibility(View.GONE);
				ret=true;
			} else {
				if(key_code==KeyEvent.KEYCODE_BACK){
					input.setVisibility(View.GONE);
					ret=true;
				} else {
					ret=super.onKeyDown(key_code, event);
				}
			}
			return ret;
		}
	};
	input_box.setImeOptions(EditorInfo.IME_ACTION_SEND);
	input_box.setHint("Compose message here");
	input_box.setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH,ViewGroup.LayoutParams.WRAP_CONTENT,0,0));
	
	typing_icon = AppUtils.createImageView(app, -1, -1, app.getResources().getIdentifier("keyboard", "drawable", "com.bridano"));
	typing_icon.measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
	// The typing icon sits just left of the smiley icon: x = screen width - smiley width - 10 -
	// its own width, with y = 8. It relies on input_icon having been measured above.
	typing_icon.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Device.SCREEN_WIDTH-input_icon.getMeasuredWidth()-10-typing_icon.getMeasuredWidth(),8));
	typing_icon.setAlpha(14540253);
	typing_icon.setVisibility(View.GONE);
	
	input.addView(input_box);
	input.addView(input_icon);
	input.addView(typing_icon);
	
	// Stacking order is tab header, then compose row, then the message scroll view.
	top.addView(tab);
	top.addView(input);
	top.addView(sv);
	
	this.addView(top);
	
		
	input.setVisibility(View.GONE);
	
	//fix my_name and his_name
	his_name = roster_item.GetDisplay();
	int i = his_name.indexOf(" ");
	if(i>0) his_name = his_name.substring(0,i);
	i = his_name.indexOf("@");
	if(i>0) his_name = his_name.substring(0,i);
	
	// my_name is copied once from the settings username field, so later edits there do not change
	// it for this view.
	SettingsManager settings_view = app.settings_view;
	EditText username = (EditText) settings_view.general_settings.findViewById(R.id.username);
	my_name = username.getText().toString();
	
	//listeners
	top.setOnCreateContextMenuListener( new OnCreateContextMenuListener(){
		public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
			ChatView.this.onCreateContextMenu(menu);
		}
	});
	// Item ids 41-44 and 61-63 tell apart the chat and conference actions. "Compose message" has
	// order 39, so it sorts ahead of them. Storing action_item and action_chat on the activity
	// records which contact and view the menu was opened on.
	this.setOnCreateContextMenuListener( new OnCreateContextMenuListener(){
		public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
			if(roster_item.contact_type==ContactTypes.conference){
				MenuItem m1 = menu.add(60,61,61,"Leave conference").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
				m1 = menu.add(60,62,62,"Show participants");
				m1.setIcon(android.R.drawable.ic_menu_myplaces);
				m1 = menu.add(60,63,63,"Change nick/password");
				m1.setIcon(android.R.drawable.ic_menu_edit);
			} else {
				MenuItem m1 = menu.add(40,41,41,"Close chat");
				m1.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
				m1 = menu.add(40,42,42,"Load history");
				m1.setIcon(android.R.drawable.ic_menu_save);
				m1 = menu.add(40,43,43,"Clear history file");
				m1.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			}
			MenuItem m2 = menu.add(40,44,44,"Clear this Tab");
			m2.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			
			MenuItem m3a = menu.add(50,50,39,"Compose message");
			m3a.setIcon(android.R.drawable.ic_menu_edit);
			
			activity.action_item = roster_item;
			activity.action_chat = ChatView.this;
		}
	});

	requestLayout();
	
	//load history
	if(roster_item.contact_type!=ContactTypes.conference){
		String[] lines = activity.history.loadLastLines(roster_item.bare_jid);
		for(i=0;i<lines.length;i++){
			TextView line = new TextView(activity);
			line.setText(Html.fromHtml(lines[i],img_getter,null));
			addLine(line);		
		}
	}
}

/**
 * Shows a dialog with 10 rows of 4 smileys, aliases "0" to "39". Tapping a smiley's image or its
 * name appends that name, with a space on each side, to the input box and closes the dialog.
 */
public void showSmileySelection(){
	ScrollView sv = new ScrollView(activity);
	TableLayout t = new TableLayout(activity);
	t.setPadding(2, 0, 0, 0);
	
	// The dialog is shown here with an empty scroll view; the table is filled in and added
	// afterwards, and show() is called again at the end.
	final AlertDialog dialog = new AlertDialog.Builder(activity)
	 .setTitle("Choose smiley")
	 .setCancelable(true)
	 .setIcon( activity.getResources().getIdentifier("one_smiley", "drawable", "com.bridano") )
	 .setView(sv)
	 .show();

	//10 rows of 4 smileys
	for(int i=0,row=0;i<10;i++){
		t.setColumnShrinkable(i, true);
		t.setColumnStretchable(i, true);
		TableRow tr = new TableRow(activity);
		tr.setPadding(0, 10, 0, 10);
		
		// row keeps counting across table rows, so the aliases run on in sequence: the second row
		// starts at "4".
		for(int j=0;j<4;j++,row++){
			final String alias = ""+row;
			ImageView im = activity.chat_manager_view.smileys.getImageView(alias);
			TextView tx = new TextView(activity);
			tx.setText( activity.chat_manager_view.smileys.alias2name.get(alias) );
			tx.setPadding(2, 0, 5, 0);
			im.setOnClickListener( new OnClickListener(){
				public void onClick(View v) {
					input_box.append( " "+activity.chat_manager_view.smileys.alias2name.get(alias)+" ");
					dialog.dismiss();
				}
			});
			//text smiley
			tx.setOnClickListener( new OnClickListener(){
				public void onClick(View v) {
					input_box.append( " "+activity.chat_manager_view.smileys.alias2name.get(alias)+" ");
					dialog.dismiss();
				}
			});
			tr.addView(im);
			tr.addView(tx);			
		}
			
		t.addView(tr);
	}

	sv.addView(t);
	dialog.show();
}

/**
 * Join notice. The "as affiliation" part is written only when affiliation is non-empty. Render
 * attempts go from the smiley version, to the escaped raw status, to the plain status.
 */
public void addConfLineJoin(String nick,String affiliation,String status,String date){
	String html = activity.chat_manager_view.smileys.placeSmileys(status);
	if(affiliation.length()>0)
		html = "<UL><FONT color=\"#cccccc\">"+date+" <B>"+nick+"</B> has joined as  <B>"+affiliation+"</B>, status:  <font color=\"#cccc99\">"+toHTML(html)+"</font></FONT></UL>";
	else html = "<UL><FONT color=\"#cccccc\">"+date+" <B>"+nick+"</B> has joined, status:  <font color=\"#cccc99\">"+toHTML(html)+"</font></FONT></UL>";
	TextView line = new TextView(activity);
	try{
		line.setText(Html.fromHtml(html,img_getter, null));
	} catch(Throwable e){
		if(affiliation.length()>0)
			html = "<UL><FONT color=\"#cccccc\">"+date+" <B>"+nick+"</B> has joined as  <B>"+affiliation+"</B>, status:  <font color=\"#cccc99\">"+toHTML(status)+"</font></FONT></UL>";
		else html = "<UL><FONT color=\"#cccccc\">"+date+" <B>"+nick+"</B> has joined, status:  <font color=\"#cccc99\">"+toHTML(status)+"</font></FONT></UL>";
		try{
			line.setText(Html.fromHtml(html,img_getter, null));
		} catch(Throwable t){
			line.setText(status);
		}
	}
	addLine(line);
}
/**
 * Affiliation-change notice, with the same three render attempts as the join notice.
 */
public void addConfLineChange(String nick,String affiliation,String status,String date){
	String html = activity.chat_manager_view.smileys.placeSmileys(status);
	html = "<UL><FONT color=\"#cccccc\">"+date+" <B>"+nick+"</B> is now <B>"+affiliation+"</B> <font color=\"#eeeeaa\">"+toHTML(html)+"</font></FONT></UL>";

	TextView line = new TextView(activity);
	try{
		line.setText(Html.fromHtml(html,img_getter, null));
	} catch(Throwable e){
		html = "<UL><FONT color=\"#cccccc\">"+date+" <B>"+nick+"</B> is now <B>"+affiliation+"</B> <font color=\"#eeeeaa\">"+toHTML(status)+"</font></FONT></UL>";
		try{
			line.setText(Html.fromHtml(html,img_getter, null));
		} catch(Throwable t){
			line.setText(status);
		}
	}
	addLine(line);
}
/**
 * Leave notice. how is inserted unescaped, and the reason is the smiley text. If both HTML
 * attempts throw, only how is shown.
 */
public void addConfLineLeave(String nick,String affiliation,String how,String reason,String date){
	String html = activity.chat_manager_view.smileys.placeSmileys(reason);
	html = "<UL><FONT color=\"#cccccc\">"+date+" <B>"+nick+"</B> "+how+" <font color=\"#eeeeaa\">"+toHTML(html)+"</font></FONT></UL>";

	TextView line = new TextView(activity);
	try{
		line.setText(Html.fromHtml(html,img_getter, null));
	} catch(Throwable e){
		html = "<UL><FONT color=\"#cccccc\">"+date+" <B>"+nick+"</B> "+how+" <font color=\"#eeeeaa\">"+toHTML(reason)+"</font></FONT></UL>";
		try{
			line.setText(Html.fromHtml(html,img_getter, null));
		} catch(Throwable t){
			line.setText(how);
		}
	}
	addLine(line);
}

/**
 * System notice, shown without the grey wrapper font used by the other conference notices.
 */
public void addConfLineSystem(String nick,String text,String date){
	String html = activity.chat_manager_view.smileys.placeSmileys(text);
	html = "<UL>"+date+" <B>"+nick+"</B> <font color=\"#ffffaa\">"+toHTML(html)+"</font></UL>";
	
	TextView line = new TextView(activity);
	try{
		line.setText(Html.fromHtml(html,img_getter, null));
	} catch(Throwable e){
		html = "<UL>"+date+" <B>"+nick+"</B> <font color=\"#ffffaa\">"+toHTML(text)+"</font></UL>";
		try{
			line.setText(Html.fromHtml(html,img_getter, null));
		} catch(Throwable t){
			line.setText(text);
		}
	}
	addLine(line);
}

/**
 * Adds a chat line with the sender's nick. "/me waves" from "bob" becomes "bob waves". The
 * sender's own lines are coloured #ff4444 and others #ffffaa.
 */
public void addConfLine(String from_nick,String text,String date,boolean mine_line){
	//ActionMessages handled here
	if(text.indexOf("/me ")==0) text = from_nick+" "+text.substring(4);

	//smileys
	String html = activity.chat_manager_view.smileys.placeSmileys(text);
	
	if( mine_line ){
		html = "<UL><font color=\"#ffffff\">"+date+" <B>"+from_nick+":</B></font><BR><font color=\"#ff4444\">"+toHTML(html)+"</font></UL>";
	} else {
		html = "<UL><font color=\"#ffffff\">"+date+" <B>"+from_nick+":</B></font><BR><font color=\"#ffffaa\">"+toHTML(html)+"</font></UL>";
	}
	
	TextView line = new TextView(activity);
	try{
		line.setText(Html.fromHtml(html,img_getter, null));
	} catch(Throwable e){
		if( mine_line ){
			html = "<UL><font color=\"#ffffff\">"+date+" <B>"+from_nick+":</B></font><BR><font color=\"#ff4444\">"+toHTML(text)+"</font></UL>";
		} else {
			html = "<UL><font color=\"#ffffff\">"+date+" <B>"+from_nick+":</B></font><BR><font color=\"#ffffaa\">"+toHTML(text)+"</font></UL>";
		}
		try{
			line.setText(Html.fromHtml(html,img_getter, null));
		} catch(Throwable t){
			// After two failures html holds the raw text, so that is what gets saved below.
			html = text;
			line.setText(html);
		}
	}
	addLine(line);

	//save line to file
	if(roster_item.contact_type!=ContactTypes.conference){
		activity.history.addLine(roster_item.bare_jid,html);
	}
}

/**
 * Adds a one-to-one line signed with my_name or his_name and always saves it to history under
 * bare_jid. "/me" is matched without a trailing space: "/me waves" from my_name "ann" becomes "*
 * ann waves", and smileys are placed again on the rewritten text.
 */
public void addLine( String _text, String date, boolean mine_line){
	//smileys
	String text = activity.chat_manager_view.smileys.placeSmileys(_text);
	
	if( mine_line ){
		if(_text.indexOf("/me")==0) { _text = "* "+my_name+_text.substring(3); text = activity.chat_manager_view.smileys.placeSmileys(_text); }
		text = "<UL><font color=\"#ffffff\">"+date+" <B>"+my_name+":</B></font><BR><font color=\"#ff4444\">"+toHTML(text)+"</font></UL>";
	} else {
		if(_text.indexOf("/me")==0) { _text = "* "+his_name+_text.substring(3); text = activity.chat_manager_view.smileys.placeSmileys(_text); }
		text = "<UL><font color=\"#ffffff\">"+date+" <B>"+his_name+":</B></font><BR><font color=\"#ffffaa\">"+toHTML(text)+"</font></UL>";
	}
	
	TextView line = new TextView(activity);
	
	try{
		line.setText(Html.fromHtml(text,img_getter, null));
	} catch(Throwable e){
		if( mine_line ){
			text = "<UL><font color=\"#ffffff\">"+date+" <B>"+my_name+":</B></font><BR><font color=\"#ff4444\">"+toHTML(_text)+"</font></UL>";
		} else {
			text = "<UL><font color=\"#ffffff\">"+date+" <B>"+his_name+":</B></font><BR><font color=\"#ffffaa\">"+toHTML(_text)+"</font></UL>";
		}
		try{
			line.setText(Html.fromHtml(text,img_getter, null));
		} catch(Throwable t){
			// If both HTML attempts throw, the unformatted text is displayed and stored.
			text = _text;
			line.setText(text);
		}
	}	
	
	addLine(line);
	
	//save line to file
	activity.history.addLine(roster_item.bare_jid,text);
}

/**
 * Makes web, email and map addresses clickable, adds the row's context menu, wraps the row in its
 * own AbsoluteLayout and appends it to the message column, then scrolls down.
 */
public void addLine(TextView tx){
	Linkify.addLinks(tx, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
	tx.setOnCreateContextMenuListener( new OnCreateContextMenuListener(){
		public void onCreateContextMenu(ContextMenu menu, View view,ContextMenuInfo menuInfo) {
			if(view instanceof TextView){
				// action_view records which line "Copy to Clipboard" applies to; the rest of the
				// menu comes from this view's hook.
				action_view = view;
	            MenuItem m1 = menu.add(30,31,31,"Copy to Clipboard").setIcon(android.R.drawable.ic_menu_upload);
	            ChatView.this.onCreateContextMenu(menu);
			}
		}
	});
	tx.setHorizontallyScrolling(false);
	AbsoluteLayout al = new AbsoluteLayout(activity);
	al.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	tx.setLayoutParams(new AbsoluteLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,0,0));
	// In bubble mode an empty ImageView goes in ahead of the text, and the text gets the grey
	// bubble background with wider padding. Otherwise the text is white on no background.
	if(enable_bubbles){
		ImageView bubble = new ImageView(activity);
		al.addView(bubble);
	}
	al.addView(tx);
	ll.addView(al);
	if(enable_bubbles){
		tx.measure(0,0);
		tx.setBackgroundResource(R.drawable.chat_bubble_grey);
		tx.setPadding(15, 5, 10, 5);
		tx.setShadowLayer(1, 1, 1, 0xff000000);		
	} else {
		tx.setTextColor(0xffffffff);
		tx.setPadding(15, 2, 5, 2);
		tx.setShadowLayer(1, 1, 1, 0xff000000);		
	}
	
	// The view is measured again so that ll's measured height includes the new row before
	// scrolling to it. Auto-scroll is skipped while Bridano.SCREEN_TOUCHED is set.
	measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
	
	if(!Bridano.SCREEN_TOUCHED) sv.smoothScrollTo(0,ll.getMeasuredHeight());
	
	return;
}

/**
 * Replaces every displayed row with the last count stored lines. History is not written again.
 */
public void loadLines( int count ){
	String[] lines = activity.history.loadLastLines(roster_item.bare_jid,count);
	ll.removeAllViews();
	for(int i=0;i<lines.length;i++){
		TextView line = new TextView(activity);
		line.setText(Html.fromHtml(lines[i],img_getter, null));
		addLine(line);
	}
}

/**
 * Escapes < and >, then restores "<img" openings and closing quote-">" so smiley tags from
 * placeSmileys still render. Newlines become <BR>. A * or _ at the text edges or next to a space
 * becomes bold or italic: "hi *there* you" becomes "hi <B>there</B> you".
 */
public static String toHTML(String text){
	text = text.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("&lt;img", "<img").replaceAll("\"&gt;", "\">").replaceAll("\n","<BR>");

	text = text.replaceAll(" \\*"," <B>").replaceAll("^\\*","<B>").replaceAll("\\* ","</B> ").replaceAll("\\*$","</B>");
	text = text.replaceAll(" \\_"," <I>").replaceAll("^\\_","<I>").replaceAll("\\_ ","</I> ").replaceAll("\\_$","</I>");
	return text;
};

/**
 * Re-runs show() when visible so the layout follows the current Device.SCREEN_WIDTH; otherwise the
 * view stays gone.
 */
public void refresh(){
	if(getVisibility()==View.VISIBLE) show();
	else hide();
}
/**
 * Rebuilds the widths from Device.SCREEN_WIDTH and the icon widths measured in the constructor.
 * bringToFront makes the icons draw over the full-width input box.
 */
public void show(){
	tab.refresh();
	input.setLayoutParams(new LinearLayout.LayoutParams(Device.SCREEN_WIDTH,ViewGroup.LayoutParams.WRAP_CONTENT));
	input_icon.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Device.SCREEN_WIDTH-input_icon.getMeasuredWidth()-10,4));
	typing_icon.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Device.SCREEN_WIDTH-input_icon.getMeasuredWidth()-10-typing_icon.getMeasuredWidth(),8));
	input_box.setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH,ViewGroup.LayoutParams.WRAP_CONTENT,0,0));
	sv.setLayoutParams(new LinearLayout.LayoutParams(Device.SCREEN_WIDTH,LinearLayout.LayoutParams.FILL_PARENT));
	input_icon.bringToFront();
	typing_icon.bringToFront();
	setVisibility(View.VISIBLE);
}
public void hide(){
	setVisibility(View.GONE);
}
/**
 * Shows the keyboard icon that marks the contact as typing; stopTyping hides it.
 */
public void startTyping(){
	typing_icon.setVisibility(View.VISIBLE);
}
public void stopTyping(){
	typing_icon.setVisibility(View.GONE);
}

public int getMyLeft(){
	return left;
}

@Override
protected void onLayout(boolean changed, int l, int t, int r, int b) {
	if(changed){
		left = l;
	}
	super.onLayout(changed, l, t, r, b);
}
}
