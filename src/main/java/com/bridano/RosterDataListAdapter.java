/*
 * Shows the contacts of one contact type from the shared roster map in a ListView, ordered by the
 * roster comparator. Each rebuild method locks the roster and then this adapter, refills the
 * sorted key set through a RosterFilter, counts the filtered-out contacts of its own type, and
 * clears the roster's dirty flag. It then posts setUpdateSize to the UI handler, and only that
 * step changes the row count that getCount reports. getView renders every row with a
 * RosterRendererView, and two extra rows at the end show a summary bar and an empty spacer.
 */
package com.bridano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnobex.ZMutex;
import com.telnobex.ZTime;
import com.bridano.RosterItem.ContactTypes;
import com.bridano.utils.AppUtils;
import com.bridano.utils.LayoutUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class RosterDataListAdapter extends BaseAdapter {
	public Bridano activity;
	public ListView _listview;
	public int _selectedIndex;
	/**
	 * Keys into Roster._data for the visible contacts, kept sorted by RosterComparator, so a list
	 * position maps to the key at that rank; guarded by semaphore.
	 */
	public TreeSet<String> _indexes = null;
	/**
	 * Snapshot of _indexes.size() taken on the UI thread by setUpdateSize; getCount and display
	 * read this value rather than the live set.
	 */
	public int _indexes_size = 0;
	/**
	 * Number of contacts of my_contact_type that the filter rejected in the last rebuild; contacts
	 * of other types are never counted.
	 */
	public int _hidden = 0;
	private ZMutex semaphore = new ZMutex();
	/**
	 * Time of the last rebuild, used by updateView to skip rebuilds.
	 */
	private ZTime last_update;
	public RosterFilter filter;
	public ContactTypes my_contact_type;
	
	public RosterDataListAdapter(Bridano context, ListView listview, ContactTypes contact_type) {
		super();
		activity = context;
		_listview = listview;
		_indexes = new TreeSet<String>(new RosterItem.RosterComparator(activity));
		last_update = new ZTime();
		filter = new RosterFilter();
		// Hides every contact type and then shows only contact_type, so this adapter lists a
		// single type; hide_offline keeps its default of true.
		filter.setHideAnyType();
		filter.setShowType(contact_type);
		my_contact_type = contact_type;
		listview.setAdapter(this);
    	
	}
	
	public void clearIndexes() {
		Wait();
		_indexes.clear();
		Signal();
		// The size snapshot is refreshed on the UI thread, so the row count does not change while
		// the list is mid-layout.
		Runnable UI = new Runnable() {
			public void run() {
				setUpdateSize();
			}
		};
		Bridano.uiHandler.post(UI);
	}
		
	
	public void updateViewNow(Handler uiHandler) {
		// Takes the roster lock before this adapter's lock, the same order used by updateView and
		// reindex, so two of these calls cannot hold the locks in opposite order.
		activity.roster.Wait();
		Wait();
		_indexes.clear();
		_hidden = 0;
		
		Set<String> keyset = Roster._data.keySet();
		for (Iterator<String> iter = keyset.iterator(); iter.hasNext(); ) {
			String key = iter.next();
			RosterItem item = Roster._data.get(key);
			if (filter.isVisible(item)) {
				_indexes.add(key);
			} else if (item.contact_type == my_contact_type) {
				_hidden++;
			}
		}
		// the roster is now in sync with the indexes
		activity.roster.dirty = false;	
		Signal();
		activity.roster.Signal();
		
		Runnable UI = new Runnable() {
			public void run() {
				setUpdateSize();
			}		
		};
		uiHandler.post(UI);
		last_update = new ZTime();
		
	}
	
	public void updateView(Handler uiHandler) {
		ZTime curtime = new ZTime();
		// Rebuilds when the list holds fewer than 10 entries or when more than 3000000
		// GetTimestamp units have passed since last_update; otherwise the call does nothing and
		// the indexes may lag behind the roster.
		if (_indexes_size < 10 || curtime.GetTimestamp() - last_update.GetTimestamp() > 3000000L) {
			activity.roster.Wait();
			Wait();
			_indexes.clear();
			_hidden = 0;
			int visibles = 0;
			int total = 0;
			Set<String> keyset = Roster._data.keySet();
			for (Iterator<String> iter = keyset.iterator(); iter.hasNext(); ) {
				String key = iter.next();
				RosterItem item = Roster._data.get(key);
				if (filter.isVisible(item)) {
					_indexes.add(key);
					visibles++;
				} else if (my_contact_type == item.contact_type) {
					_hidden++;
				}
				total++;
			}
			// the roster is now in sync with the indexes
			activity.roster.dirty = false;	
			Signal();
			activity.roster.Signal();
			
			Runnable UI = new Runnable() {
				public void run() {
					setUpdateSize();
				}		
			};
			uiHandler.post(UI);
			// Stores the time read before the rebuild started, not the time it ended.
			last_update = curtime;
		}
		
		
	}
	
	/**
	 * Does the same rebuild as updateViewNow but posts to Bridano.uiHandler and leaves last_update
	 * unchanged, so it does not reset the updateView throttle.
	 */
	public void reindex() {
		activity.roster.Wait();
		Wait();
		_indexes.clear();
		_hidden = 0;
		int visibles = 0;
		int total = 0;
		Set<String> keyset = Roster._data.keySet();
		for (Iterator<String> iter = keyset.iterator(); iter.hasNext(); ) {
			String key = iter.next();
			RosterItem item = Roster._data.get(key);
			if (filter.isVisible(item)) {
				_indexes.add(key);
				visibles++;
			} else if (my_contact_type == item.contact_type) {
				_hidden++;
			}
			total++;
		}
		// the roster is now in sync with the indexes
		activity.roster.dirty = false;	
		Signal();
		activity.roster.Signal();
		
		Runnable UI = new Runnable() {
			public void run() {
				setUpdateSize();
			}		
		};
		Bridano.uiHandler.post(UI);
	}

	
	public void Wait() {
		semaphore.Wait();
	}
	
	public void Signal() {
		semaphore.Signal();
	}
	
	/**
	 * Copies the set size under the adapter lock and returns it; the callers here run it on the UI
	 * thread.
	 */
	public int setUpdateSize() {
		Wait();
		_indexes_size = _indexes.size();
		Signal();
		return _indexes_size;
	}
	
	@Override
	public int getCount() {
		// one extra row for the summary bar and one empty trailing row
		return _indexes_size + 1 + 1;
	}

	
	
	/**
	 * Looks up a roster entry under the roster lock only; it does not touch this adapter's lock.
	 */
	public RosterItem getItem(String key) {
		activity.roster.Wait();
		RosterItem item = Roster._data.get(key);
		activity.roster.Signal();
		return item;
	}
	
	@Override
	public Object getItem(int index) {
		Wait();
		if (index >= _indexes.size()) {
			Signal();
			return null;
		} else {
			Object obj =  _indexes.toArray()[index];
			Signal();
			return obj;
		}
		
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	/**
	 * Stores the selected position and asks the list to redraw.
	 */
	public void setSelected(int selected) {
		_selectedIndex = selected;
		this.notifyDataSetChanged();
	}
	
	/**
	 * One reusable row view that can act as a contact row, the summary bar or the empty trailing
	 * row, depending on the position passed to display.
	 */
	public class RosterRendererView extends LinearLayout {	
		private LinearLayout row1;
		private LinearLayout row2;
		private LinearLayout col1;
		private AbsoluteLayout col2;
		private AbsoluteLayout col3;
		private TextView _lblContactName;
		public ImageView _lblContactIcon;
		private TextView _lblPresenceStatus;
		public String jid = "";
		public ImageView photo_pad;
		public ImageView avatar_icon;
		public ImageView starr_icon;
		/**
		 * Position this view last showed: -1 for the summary bar, -2 for the spacer, otherwise the
		 * contact's sorted position.
		 */
		public int myindex = -1;
		public int iconId = -1;
		private TitleBar bottom;
		
		/**
		 * Builds its child views with the adapter's activity; the context argument is not used.
		 */
		public RosterRendererView(Context context) {
			super(activity);
			_createUI();
		}
		
		
		private void _createUI() {
			setOrientation(LinearLayout.HORIZONTAL);
			col1 = new LinearLayout(activity);
			col1.setOrientation(LinearLayout.VERTICAL);
			col1.setGravity(Gravity.LEFT);
			LayoutUtils.Layout.WidthWrap_HeightWrap.applyLinearLayoutParams(col1);
			
			row1 = new LinearLayout(activity);
			row1.setOrientation(LinearLayout.HORIZONTAL);
			row1.setGravity(Gravity.CENTER);
			// Name row width leaves room for the 56-pixel avatar column and the 18-pixel star
			// column, e.g. 480 - 56 - 18 = 406 on a 480-pixel-wide screen.
			row1.setLayoutParams(new LayoutParams(Device.SCREEN_WIDTH - 56 - 18, LayoutParams.FILL_PARENT));
	
			_lblContactName = new TextView(activity);
			LayoutUtils.Layout.WidthFill_HeightWrap.applyLinearLayoutParams(_lblContactName);
			_lblContactName.setPadding(5, 5, 5, 5);
			_lblContactName.setTextColor(0xFFEEFFEE);
			_lblContactName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			_lblContactName.setShadowLayer(1, 1, 1, 0xFF000000);
			
			
			
			_lblContactIcon = AppUtils.createImageView(activity, -1, -1, -1);
			LayoutUtils.Layout.WidthWrap_HeightWrap.applyLinearLayoutParams(_lblContactIcon);
			_lblContactIcon.setPadding(10, 10, 5, 10);
			
			
			row1.addView(_lblContactIcon);
			row1.addView(_lblContactName);
			
			row2 = new LinearLayout(activity);
			row2.setOrientation(LinearLayout.HORIZONTAL);
			_lblPresenceStatus = new TextView(activity);
			LayoutUtils.Layout.WidthFill_HeightWrap.applyLinearLayoutParams(_lblPresenceStatus);
			_lblPresenceStatus.setPadding(10, 2, 2, 2);
			_lblPresenceStatus.setTextColor(android.graphics.Color.WHITE);
			_lblPresenceStatus.setMaxLines(3);
			// Shrinks the status text to 80% of the TextView's default size, in pixels.
			_lblPresenceStatus.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, _lblPresenceStatus.getTextSize() * 0.8f);
			row2.addView(_lblPresenceStatus);
			
			col2 = new AbsoluteLayout(activity);
			col2.setLayoutParams(new AbsoluteLayout.LayoutParams(56, 56, 0, 0));
			photo_pad = new ImageView(activity);
			photo_pad.setImageResource(activity.getResources().getIdentifier("photo_pad", "drawable", "com.bridano"));  
			photo_pad.setLayoutParams(new AbsoluteLayout.LayoutParams(56, 56, 0, 0));
			col2.addView(photo_pad);
			
			avatar_icon = AppUtils.createImageView(activity, 48, 48, -1);
			avatar_icon.setLayoutParams(new AbsoluteLayout.LayoutParams(48, 48, 4, 4));
			avatar_icon.setPadding(0, 0, 0, 0);
			avatar_icon.setScaleType(ImageView.ScaleType.CENTER);
			avatar_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// open the details of the clicked contact
					activity.action_jid = (String)getItem(myindex);
					activity.action_item = Roster._data.get(jid);
					activity.showDetails();
				}
			});
			col2.addView(avatar_icon);
			
			
			col3 = new AbsoluteLayout(activity);
			col3.setLayoutParams(new AbsoluteLayout.LayoutParams(18, 18, 0, 0));
			starr_icon = AppUtils.createImageView(activity, -1, -1, -1);
			starr_icon.setLayoutParams(new AbsoluteLayout.LayoutParams(18, 18, 0, 0));
			starr_icon.setPadding(0, 0, 0, 0);
			starr_icon.setImageResource(R.drawable.star_small_orange); 
			col3.addView(starr_icon);
			
			bottom = new TitleBar(Bridano.context, "", LayoutParams.FILL_PARENT, 32, "bottom_pad_orange", "", null);
			
			col1.addView(row1);
			col1.addView(row2);
			
			
			
			addView(col1);
			addView(col3);
			addView(col2);
			// The bottom bar is in every row but becomes visible only on the summary row.
			addView(bottom);
			setPadding(0,0,0,0);
			
		}
		
		/**
		 * Chooses the row kind by comparing index with the size snapshot. With 3 contacts,
		 * positions 0 to 2 are contacts, 3 is the summary bar and 4 is the empty spacer. The
		 * selected, parent and New arguments are not read. Each branch sets the visibility of
		 * every part it uses, because a recycled view still shows whatever its previous row set.
		 */
		public void display(int index, boolean selected, ViewGroup parent, boolean New) {
			if (index > _indexes_size) {
				// empty trailing row
				col1.setVisibility(GONE);
				col2.setVisibility(INVISIBLE);
				col3.setVisibility(GONE);
				bottom.setVisibility(GONE);
				myindex = -2;
			} else if (index == _indexes_size) {
				// summary bar
				bottom.setText("Available: "+_indexes_size + ", Hidden: " + _hidden);
				col1.setVisibility(GONE);
				col2.setVisibility(GONE);
				col3.setVisibility(GONE);
				bottom.setVisibility(VISIBLE);
				bottom.setLayoutParams(new LayoutParams(Device.SCREEN_WIDTH, 32));
				myindex = -1;
			} else {
				this.myindex = index;
				jid = (String)RosterDataListAdapter.this.getItem(index);
				// If the set shrank after the last size snapshot, the key lookup returns null, and
				// the view keeps whatever it showed before.
				if (jid != null){
					RosterItem item = Roster._data.get(jid);
					if (item != null) {
						this.iconId = RosterDataListAdapter.this.activity.getResources().getIdentifier(item.GetIcon(), "drawable", "com.bridano");
						this.bottom.setVisibility(GONE);
						col1.setVisibility(VISIBLE);
						col2.setVisibility(VISIBLE);
						this._lblContactName.setVisibility(VISIBLE);
						this._lblContactName.setText(item.GetDisplay());
						this._lblContactIcon.setImageResource(this.iconId);
						row1.setLayoutParams(new LayoutParams(Device.SCREEN_WIDTH - 56 - 18, LayoutParams.FILL_PARENT));
						if (Roster._starr.contains(jid)) {
							col3.setVisibility(VISIBLE);
						} else {
							// INVISIBLE rather than GONE, so the star column still takes its space
							// and names stay aligned.
							col3.setVisibility(INVISIBLE);
						}
						// The avatar column is hidden when no avatar is set, the thumbnail file is
						// missing, decoding yields null or decoding throws anything.
						if (item.avatar.length() == 0) {
							col2.setVisibility(GONE);
							
						} else if (Avatar.Exists(activity, item.avatar+"-thumb")) {
							try {
								Bitmap bmp = Avatar.GetBitmapForFileCached(activity, item.avatar+"-thumb");
								if (bmp != null) avatar_icon.setImageBitmap(bmp); else col2.setVisibility(GONE);
							} catch (Throwable e) { col2.setVisibility(GONE); }
						} else {
							col2.setVisibility(GONE);
						}
						// Phone, SIP and talkster contacts never show the status line; other types
						// show it only when the status text is not empty.
						if (item.contact_type == ContactTypes.phone || item.contact_type == ContactTypes.sip || item.contact_type == ContactTypes.talkster) {
							row2.setVisibility(GONE);
						} else {
							/* presence status */
							this._lblPresenceStatus.setText(item.presence_status);
							if (item.presence_status.length() > 0) {
								row2.setVisibility(VISIBLE);
							} else {
								row2.setVisibility(GONE);
							}
							
						}
					}
				}
			}
		}
	}
	
		

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		RosterRendererView ret;
		
		// A null convertView gets a new row; otherwise the recycled row is cast and refilled,
		// which assumes this list only recycles RosterRendererView instances.
		if (convertView == null){
			ret = new RosterRendererView(activity);
			ret.display(index, _selectedIndex == index, parent, true);
	    }
	    else{
	    	ret = (RosterRendererView) convertView;
	    	ret.display(index, _selectedIndex == index, parent, false);
	    }
		return ret;
		
	}

}
