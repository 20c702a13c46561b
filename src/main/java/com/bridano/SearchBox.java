/*
 * Provides a search field over the roster with a close icon at its right edge. Each key release
 * copies the text into every roster's text filter and marks the roster dirty if a filter changed.
 * Enter forces a roster update at once, and every change also arms the "SEARCH" timer, whose
 * trigger updates the roster and posts a toast when no roster is visible. hide() clears the text,
 * which clears every filter. show() moves the field to 0,0, focuses it and places the icon again.
 */
package com.bridano;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.telnobex.ZTime;
import com.telnobex.ZTimer;
import com.telnobex.ZTimerTrigger;
import com.bridano.utils.AppUtils;

public class SearchBox extends AbsoluteLayout {

	public EditText editview;
	public ZTime last_updated = new ZTime();
	
	private ImageView closeIcon;
	
	private Bridano activity;

	private int myX;
	private int myY;
	private int myWidth;
	private int myHeight;

	public SearchBox(Bridano Act, String Text, int X, int Y, int Width, int Height, int closeIconID) {
		super(Act);

		activity = Act;

		myX = X;
		myY = Y;

		myWidth = Width;
		myHeight = Height;
		
		closeIcon = AppUtils.createImageView(Act, -1, -1, -1);
		closeIcon.setImageResource(closeIconID);
		// Measured with unspecified specs, so its measured size is the image's natural size before
		// closeIconRefresh places it.
		closeIcon.measure(0, 0);

		closeIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});

		closeIcon.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				hide();
				return true;
			}
		});
		
		closeIconRefresh();
		addView(closeIcon);

		editview = new EditText(Act) {
			@Override
			protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
				super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

				if (gainFocus) {
					closeIconRefresh();
				}
			}

			@Override
			public boolean onKeyDown(int KeyCode, KeyEvent Evt) {
				boolean handled;

				// Enter is consumed on key down so the search runs once, on key up. Back hides the
				// box rather than being passed on.
				if (KeyCode == KeyEvent.KEYCODE_ENTER) {
					handled = true;
				} else if (KeyCode == KeyEvent.KEYCODE_BACK) {

					hide();
					handled = true;
				} else {
					handled = super.onKeyDown(KeyCode, Evt);
				}

				return handled;
			}

			@Override
			public boolean onKeyUp(int KeyCode, KeyEvent Evt) {
				boolean handled;

				if (KeyCode == KeyEvent.KEYCODE_ENTER) {
					updateRosterFilter(true);
					handled = true;
				} else {
					// Other keys refilter without forcing an update, leaving that to the timer.
					updateRosterFilter(false);
					handled = super.onKeyUp(KeyCode, Evt);
				}

				return handled;
			}
		};

		editview.setMaxLines(1);
		editview.setHint(Text);
		editview.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		editview.setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH, LayoutParams.WRAP_CONTENT, myX, myY));
		addView(editview);

		this.requestLayout();
	}

	/**
	 * Measures this layout first so the icon can be centred on its height. E.g. a 48 px box with a
	 * 32 px icon gives y = 24 - 16 - 1 = 7, and x = screen width - icon width - 5. bringToFront
	 * keeps the icon drawn over the EditText added after it.
	 */
	protected void closeIconRefresh() {
		measure(0, 0);
		closeIcon.measure(0, 0);
		
		int icon_w = closeIcon.getMeasuredWidth();
		int icon_h = closeIcon.getMeasuredHeight();
		int icon_x = Device.SCREEN_WIDTH-icon_w-5;
		int icon_y = (getMeasuredHeight()/2)-(icon_h/2)-1;

		closeIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(
											LayoutParams.WRAP_CONTENT,
											LayoutParams.WRAP_CONTENT,
											icon_x,
											icon_y
									  ));
		closeIcon.bringToFront();
	}

	public void updateRosterFilter(boolean Now) {
		String t = editview.getText().toString();

		for (int i = 0; i < activity.num_of_rosters; i++) {
			if (activity.rosterModelViews[i] != null) {

				// Only a changed filter marks the roster dirty, so keys that leave the text
				// unchanged cause no rebuild.
				if (!activity.rosterModelViews[i].filter.getTextFilter().equals(t)) {
					activity.rosterModelViews[i].filter.setTextFilter(t);
					activity.roster.dirty = true;
				}
			}
		}

		if (Now) {
			activity.enforceRosterUpdate(true);
		}

		// Each call arms the timer. Its trigger does nothing until Bridano.ROSTER_LOADED is set.
		activity.timers.getTimer("SEARCH").setTrigger(1500000, new ZTimerTrigger() {
			@Override
			public void onTrigger(ZTime Curtime, String TimerName, ZTimer Timer) { // not on the UI thread, so the toast is posted
				if (Bridano.ROSTER_LOADED) {
					activity.enforceRosterUpdate(true);

					// No visible roster means nothing matched. Any earlier toast is cancelled so
					// repeated searches do not stack messages.
					if (Bridano.visible_rosters < 1) {
						Runnable ShowDialog = new Runnable() {
							public void run() {
								if (activity.toast != null) {
									activity.toast.cancel();
								}
								activity.toast = Toast.makeText(activity, "No active contacts found!", Toast.LENGTH_SHORT);
								activity.toast.setGravity(Gravity.CENTER, 0, 0);
								activity.toast.show();
							}
						};

						Bridano.uiHandler.post(ShowDialog);
					}
				}
			}
		});
	}

	/**
	 * Re-applies the current state, so a visible box is laid out again at the current screen
	 * width.
	 */
	public void refresh() {
		if (getVisibility() == VISIBLE) {
			show();
		} else {
			hide();
		}
	}

	public void show() {
		editview.setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH, LayoutParams.WRAP_CONTENT, 0, 0));
		setVisibility(VISIBLE);
		editview.requestFocus();
		
		closeIconRefresh();
	}

	public void hide() {
		setVisibility(GONE);
		editview.setText("");
		updateRosterFilter(true);
	}
}
