/*
 * Builds a fixed-height header: a background image stretched to the screen width, a logo inset 12
 * px and centred vertically, a one-line bold title after it, and an optional action view aligned
 * right. Both images are found by drawable name in the com.bridano package. show() re-applies the
 * sizes that depend on Device.SCREEN_WIDTH, and refresh() calls it while the bar is visible.
 */
package com.bridano;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridano.utils.AppUtils;

public class TitleBar extends AbsoluteLayout {

	public ImageView bgIcon;
	public ImageView logoIcon;
	public TextView textview;
	
	public View actions;
	
	private Activity activity;

	private int myX;
	private int myY;
	private int myWidth;
	private int myHeight;

	public TitleBar(Activity Act, String Text, int Width, int Height, String bgIconName, String logoIconName, View Actions) {
		super(Act);

		activity = Act;

		myX = 0;
		myY = 0;
		

		myWidth = Width;
		myHeight = Height;
		
		bgIcon = AppUtils.createImageView(Act, -1, -1, -1);
		// getIdentifier returns 0 for an unknown drawable name.
		bgIcon.setImageResource(activity.getResources().getIdentifier(bgIconName, "drawable", "com.bridano"));
		bgIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH-1, myHeight, 0, 0));
		bgIcon.measure(0, 0);
		bgIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(bgIcon);
		
		
		logoIcon = AppUtils.createImageView(Act, -1, -1, -1);
		logoIcon.setImageResource(activity.getResources().getIdentifier(logoIconName, "drawable", "com.bridano"));
		logoIcon.measure(0, 0);
		// The logo is centred vertically, e.g. a height of 32 with a 24 px logo gives y = (32 -
		// 24) / 2 = 4.
		logoIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 12, (myHeight-logoIcon.getMeasuredHeight())/2));
		addView(logoIcon);

		textview = new TextView(Act);
		textview.setText(Text);
		textview.setLines(1);
		// Black text with alpha 0xAF, about 69% opaque.
		textview.setTextColor(0xAf000000);
		textview.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		// The width leaves room for the 12 px logo inset, a 5 px gap and 48 px on the right for
		// the action view. The text starts 17 px past the logo's width, e.g. a 24 px logo puts it
		// at getLeft() + 41.
		textview.setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH-logoIcon.getMeasuredWidth()-12-5-48, myHeight-4, getLeft()+(12+5)+logoIcon.getMeasuredWidth(), getTop()+5));
		addView(textview);
		
		actions = Actions;
		
		if (actions != null) {
			actions.measure(0, 0);
			// The action view is measured first so its right edge lands 10 px from the screen
			// edge, 4 px down and 8 px shorter than the bar.
			actions.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, myHeight-8, Device.SCREEN_WIDTH-actions.getMeasuredWidth()-10, 4));
			addView(actions);
		}
		
		requestLayout();
	}

	public void setText(String Text) {
		textview.setText(Text);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

	}

	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent Evt) {
		return super.onKeyDown(KeyCode, Evt);
	}

	@Override
	public boolean onKeyUp(int KeyCode, KeyEvent Evt) {
		return super.onKeyUp(KeyCode, Evt);
	}

	/**
	 * Re-applies the current visibility, so a visible bar is resized to the current screen width.
	 */
	public void refresh() {
		if (getVisibility() == VISIBLE) {
			show();
		} else {
			hide();
		}
	}

	public void show() {
		bgIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH-1, myHeight, 0, 0));
		
		if (actions != null) {
			actions.measure(0, 0);
			actions.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, myHeight-8, Device.SCREEN_WIDTH-actions.getMeasuredWidth()-10, 4));
		}
		
		setVisibility(VISIBLE);
	}
	
	public void hide() {
		setVisibility(GONE);
	}
}
