/*
 * Builds the header for one chat: a stretched background image under a row of three columns. The
 * first column holds the contact's icon, name and status, the second a star, and the third an
 * avatar thumbnail on a photo-pad frame. update() lays the columns out to fill the screen width
 * and re-reads the RosterItem. Clicking the icon closes the chat and leaves the conference room,
 * and clicking the avatar opens the contact's details.
 */
package com.bridano;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridano.utils.AppUtils;

public class ChatTab extends AbsoluteLayout {

	private AbsoluteLayout col3;
	private ImageView bgIcon, logoIcon, starrIcon, avatarIcon, photopadIcon;
	private LinearLayout col1, col2, row1, bigRow;
	private TextView tvName, tvStatus;	
	
	private RosterItem rosterItem;
	private int myHeight;
	private Bridano activity = null;
	
	
	public ChatTab(Bridano Act, RosterItem Item, int Height, String bgIconName) {
		super(Act);		
		activity = Act;		
		
		rosterItem = Item;
		myHeight = Height;
		
		// Drawables are resolved by name in the com.bridano package; an unknown name gives
		// resource id 0.
		bgIcon = AppUtils.createImageView(activity, -1, -1, activity.getResources().
				getIdentifier(bgIconName, "drawable", "com.bridano"));
    	bgIcon.setScaleType(ImageView.ScaleType.FIT_XY);
    	    	
    	logoIcon = AppUtils.createImageView(activity, -1, -1, activity.getResources().
    			getIdentifier(rosterItem.GetIcon(), "drawable", "com.bridano"));
    	logoIcon.setPadding(15,5,2,0);
    	logoIcon.setOnClickListener(new OnClickListener () {
			public void onClick(View v) {
				// Removes the chat from the shared manager before leaving the room; removing the
				// last chat also switches to the contacts view.
				Bridano.chat_manager_view.removeItem(rosterItem.bare_jid);
				activity.leaveConferenceRoom(rosterItem);				
		    }		
    	});
    	
    	starrIcon  = AppUtils.createImageView(activity, 18, 18, activity.getResources().getIdentifier(
    					"star_small_orange",
    					"drawable", "com.bridano"));
    	starrIcon.setPadding(2,2,2,2);
    	    	
    	photopadIcon = AppUtils.createImageView(activity, 56, 56, activity.getResources().getIdentifier(
				"photo_pad",
				"drawable", "com.bridano"));
    	
    	avatarIcon  = AppUtils.createImageView(activity, 48, 48, -1);
    	
    	avatarIcon.setOnClickListener(new OnClickListener () {
			public void onClick(View v) {																	
				// The contact is stored on the activity as the action target before showDetails is
				// called.
				activity.action_jid = rosterItem.bare_jid;
				activity.action_item = rosterItem;
				activity.showDetails();							
		    }		
    	});
    	    	    	
    	tvName = new TextView(activity);
    	tvName.setMaxLines(2);		 
		tvName.setTextColor(0xAF000000);
		tvName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    	
    	tvStatus = new TextView(activity);
    	tvStatus.setMaxLines(2);		 
		tvStatus.setTextColor(0xAF000000);
		// Status text is drawn at 80% of the TextView's default size, set in pixels so the factor
		// applies directly.
		tvStatus.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float) (tvStatus.getTextSize() * 0.8));
		tvStatus.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		tvStatus.setPadding(15, 0, 2, 2);
		
    	bigRow = new LinearLayout(activity);
    	bigRow.setOrientation(LinearLayout.HORIZONTAL);
    	
		col1 = new LinearLayout(activity);
		col1.setOrientation(LinearLayout.VERTICAL);							
		
		col2 = new LinearLayout(activity);
		col2.setOrientation(LinearLayout.VERTICAL);	
		
		col3 = new AbsoluteLayout(activity);
		
		row1 = new LinearLayout(activity);    		
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.setGravity(Gravity.CENTER_VERTICAL);
		
		row1.addView(logoIcon);
		row1.addView(tvName);
		col1.addView(row1);
		col1.addView(tvStatus);
		col2.addView(starrIcon);		
		col3.addView(photopadIcon);			
		col3.addView(avatarIcon);  
		bigRow.addView(col1);
		bigRow.addView(col2);
		bigRow.addView(col3);

		addView(bgIcon);
		addView(bigRow);
						
		update();
	}
	
	
	/**
	 * Column widths always sum to SCREEN_WIDTH: col1 = width - 18 - 56 - delta, col2 = 18, col3 =
	 * 56 + delta. For width 480, delta is 36, giving 370, 18 and 92; for width 320, delta is 24,
	 * giving 222, 18 and 80.
	 */
	public void update() {
		int delta;

		if(Device.SCREEN_WIDTH>320) {
			delta=36;
		} else {				
			delta=24;
		}

		invalidate();
		col1.setLayoutParams(new LinearLayout.LayoutParams(Device.SCREEN_WIDTH-18-56-delta, myHeight));				
		col2.setLayoutParams(new LinearLayout.LayoutParams(18, myHeight));
		col3.setLayoutParams(new LinearLayout.LayoutParams(56+delta, myHeight));				
		bgIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH, myHeight, 0, 0));	
		bigRow.setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH, myHeight, 0, 0));
		// The 48-pixel avatar is placed 4 pixels in from the top-left corner of its column, over
		// the 56-pixel frame.
		avatarIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(48, 48, 4, 4));
		

		logoIcon.setImageResource(activity.getResources().
				getIdentifier(rosterItem.GetIcon(),"drawable","com.bridano"));

		// With no avatar name, or no thumbnail file for it, the whole avatar column is hidden and
		// col1 keeps its computed width.
		if(rosterItem.avatar.length()==0) {         			    				
			col3.setVisibility(View.GONE);
		} else {
			if(Avatar.Exists(activity, rosterItem.avatar+"-thumb")) {
				Bitmap bmp;
				try {
					bmp = Avatar.GetBitmapForFileCached(activity, rosterItem.avatar+"-thumb");			
					if(bmp!=null) {
						avatarIcon.setImageBitmap(bmp);
					}
				} catch (Throwable e) {}								
				col3.setVisibility(View.VISIBLE);
			} else {
				col3.setVisibility(View.GONE);
			}
		}
		
		tvName.setText(rosterItem.GetDisplay());
		tvStatus.setText(rosterItem.presence_status);
		// Links are detected again on every update because setText replaces the text.
		Linkify.addLinks(tvStatus, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		
    	// The star column is made INVISIBLE rather than GONE, so its 18 pixels stay reserved and
    	// the other columns keep their widths.
    	if(Roster._starr.contains(rosterItem.bare_jid)) {
    		col2.setVisibility(View.VISIBLE);
    	}  else {
    		col2.setVisibility(View.INVISIBLE);
    	}				
	}

	/**
	 * Keeps the current visibility and re-runs update only when the tab is visible.
	 */
	public void refresh() {		
		if(getVisibility()==android.view.View.VISIBLE) {
			show();
		} else {
			hide();
		}
	}
	public void show() {
		update();
		setVisibility(android.view.View.VISIBLE);
	}	
	public void hide() {
		setVisibility(android.view.View.GONE);
	}	
}
