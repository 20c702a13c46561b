/*
 * Draws a bar Height pixels tall with several children. A background image is stretched across the
 * width, a logo sits near the left edge centered vertically, and three lines of bold centered text
 * sit beside it. An optional caller-supplied action view goes at the right, and a horizontal
 * progress bar is added under the text on the first setProgress call. The constructor lays the
 * children out once. show() recomputes their positions from the current Device width and measured
 * sizes and makes the bar visible, while hide() collapses it with GONE. refresh() reapplies
 * whichever of the two matches the present visibility.
 */
package com.bridano;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridano.utils.AppUtils;

public class BubbleBar extends AbsoluteLayout
{
	private int myX, myY, myWidth, myHeight;
	
	private Animation rotateAnim;
	private Animation blinkAnim;
	
	private ProgressBar progressBar = null;

	private ImageView bgIcon;
	private ImageView logoIcon;
	public TextView textview;
	private View actions;
	private Bridano activity;
	
	public BubbleBar(Bridano Act, String Text, int Width, int Height, String bgIconName, String logoIconName, View Actions, boolean AllowAnimation)
	{
		super(Act);
		
		this.activity = Act;

		myX = 0;
		myY = 0;
		myWidth = Width;
		myHeight = Height;
		
		bgIcon = AppUtils.createImageView(Act, -1, -1, -1);
		bgIcon.setImageResource(activity.getResources().getIdentifier(bgIconName, "drawable", "com.bridano"));
		// FIT_XY stretches the image to this SCREEN_WIDTH-1 by myHeight box whatever its own
		// aspect ratio.
		bgIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH-1, myHeight, 0, 0));
		bgIcon.measure(0,0);
		bgIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		
		addView(bgIcon);

		logoIcon = AppUtils.createImageView(Act, -1, -1, -1);
		logoIcon.setImageResource(activity.getResources().getIdentifier(logoIconName, "drawable", "com.bridano"));
		logoIcon.measure(0,0);
		// The logo is 12 px from the left and centered vertically: a height of 60 with a 40-px
		// logo gives y = 10.
		logoIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(
			AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			12,
			(myHeight - logoIcon.getMeasuredHeight()) / 2));

		addView(logoIcon);

		textview = new TextView(Act);
		textview.setText(Text);
		textview.setLines(3);
		textview.setGravity(android.view.Gravity.CENTER);
		textview.setTextColor(0xaf000000);
		// getTextSize() is in pixels, so the size is set back in pixels at 1/1.3 of the default;
		// for example, 20 px becomes about 15.4 px.
		textview.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float)(textview.getTextSize()/1.3));
		textview.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		// Before layout getLeft() is 0. On a 480-px screen with a 40-px logo, the text therefore
		// starts at x = 57 and is 375 px wide, leaving 48 px on the right.
		textview.setLayoutParams(new AbsoluteLayout.LayoutParams(
			Device.SCREEN_WIDTH-17-logoIcon.getMeasuredWidth() - 48,
			myHeight,
			getLeft()+17+logoIcon.getMeasuredWidth(),
			1));
		
		addView(textview);
		
		actions = Actions;
		if (actions!=null)
		{
			actions.measure(0,0);
			// The action view is right-aligned 4 px from the edge, 8 px shorter than the bar, and
			// shifted 4 px down from center.
			actions.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				myHeight-8,
				Device.SCREEN_WIDTH - actions.getMeasuredWidth() - 4,
				(myHeight - actions.getMeasuredHeight())/2 + 4));
			addView(actions);
		}
		
		// Fades from full to 20% opacity over 1 s, then repeats 3 more times in reverse: out, in,
		// out, in. After 4 s it ends fully opaque.
		if (AllowAnimation && (Bridano.FOREGROUND))
		{
			setAnimation(createBlinkAnim());
			startAnimation(blinkAnim);
		}
	}
	
	public BubbleBar(Bridano act, String Text, int Width, int Height, String bgIconName, String logoIconName, View Actions)
	{
		// Same bar with the blink animation allowed.
		this(act, Text, Width, Height, bgIconName, logoIconName, Actions, true);
	}

	public void setProgress(int Max, int P)
	{
		// Only the first call creates the bar, and Max is applied only then, so later calls just
		// move the progress value.
		if (progressBar==null)
		{
			measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
			progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setMax(Max);
			progressBar.setIndeterminate(false);
			addView(progressBar);
			// refresh() positions the new bar only when the bubble is visible; a hidden bubble
			// places it on the next show().
			refresh();
		}

		progressBar.setProgress(P);
	}

	public void setText(String Text)
	{
		textview.setText(Text);
	}
	
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	
	public boolean onKeyDown(int KeyCode, KeyEvent Evt)
	{
		return super.onKeyDown(KeyCode, Evt);
	}

	public boolean onKeyUp(int KeyCode, KeyEvent Evt)
	{
		return super.onKeyUp(KeyCode, Evt);
	}

	public boolean onTouchEvent(MotionEvent Evt)
	{
		return super.onTouchEvent(Evt);
	}
	
	public void refresh()
	{
		if (getVisibility()==AbsoluteLayout.VISIBLE) show(); else hide();
	}

	public void show()
	{
		bgIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH-1, myHeight, 0, 0));
		bgIcon.measure(0,0);
		// Unlike the constructor, the text height here wraps its content, which the progress bar
		// placement below relies on.
		textview.setLayoutParams(new AbsoluteLayout.LayoutParams(
			Device.SCREEN_WIDTH-17-logoIcon.getMeasuredWidth()-48,
			AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			getLeft()+17+logoIcon.getMeasuredWidth(),
			1));
		if (actions!=null)
		{
			actions.measure(0,0);
			actions.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				myHeight-8,
				Device.SCREEN_WIDTH - actions.getMeasuredWidth(),
				(myHeight - actions.getMeasuredHeight())/2 + 4));
		}
		if (progressBar != null)
		{
			// Plain ints used as MeasureSpecs carry the UNSPECIFIED mode, so the text reports its
			// natural size. The 10-px bar then sits right under it, starting at the logo width
			// plus 20.
			textview.measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
			int x = logoIcon.getMeasuredWidth() + 20;
			int y = textview.getMeasuredHeight();
			progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(textview.getMeasuredWidth(), 10, x, y));
		}
		
		setVisibility(AbsoluteLayout.VISIBLE);
	}
	
	public void hide()
	{
		setVisibility(AbsoluteLayout.GONE);
	}
	
	private Animation createRotateAnim()
	{
		// Rotates from 180 to 0 degrees over 1 s about the pixel pivot (360, 360), keeping the
		// instance in rotateAnim.
		rotateAnim = new RotateAnimation(180, 0, 360, 360);
		rotateAnim.setRepeatMode(Animation.REVERSE);
		rotateAnim.setDuration(1000);
		rotateAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		return rotateAnim;
	}
	
	private Animation createBlinkAnim()
	{
		blinkAnim = new AlphaAnimation(1.0f, 0.2f);
		blinkAnim.setRepeatMode(Animation.REVERSE);
		blinkAnim.setRepeatCount(3);
		blinkAnim.setDuration(1000);
		blinkAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		return blinkAnim;
	}
}
