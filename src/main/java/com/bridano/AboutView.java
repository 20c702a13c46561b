package com.bridano;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridano.utils.AppUtils;

public class AboutView extends AbsoluteLayout
{
	private Activity activity;

	private TextView bridanoText;
	private TextView forumText;
	private TextView copyrightText;
	private ImageView logoIcon;

	public AboutView(Activity Act)
	{
		super(Act);

		this.activity = Act;

		setBackgroundResource(R.drawable.top_background_image2);

		logoIcon = AppUtils.createImageView(Act, -1, -1, -1);
		// getIdentifier looks the drawable up by name at run time and yields 0 when no such
		// resource exists.
		logoIcon.setImageResource(activity.getResources().getIdentifier("bridano_splash", "drawable", "com.bridano"));
		bridanoText = new TextView(this.activity);
		bridanoText.setText("Build number:  " + Device.GetVersion(activity));
    	bridanoText.setShadowLayer(1, 1, 1, Color.BLACK);
		bridanoText.setTextColor(Color.WHITE);
		bridanoText.setGravity(Gravity.CENTER);
		forumText = new TextView(this.activity);
		forumText.setText("https://www.chatapp.example/forum");
    	forumText.setShadowLayer(1, 1, 1, Color.BLACK);
		forumText.setTextColor(Color.WHITE);
		forumText.setGravity(Gravity.CENTER);
		forumText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		// Turns the web address text into a tappable link.
		Linkify.addLinks(forumText, Linkify.WEB_URLS);
		copyrightText = new TextView(this.activity);
		copyrightText.setText("2007-2009 (C) Sample Vendor Ltd.\nAll rights reserved.");
    	copyrightText.setShadowLayer(1, 1, 1, Color.BLACK);
		copyrightText.setTextColor(Color.WHITE);
		copyrightText.setGravity(Gravity.CENTER);
		copyrightText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		
		// refresh() needs every field above already created, and it sets each child's layout
		// params before the child is added.
		refresh();

		logoIcon.bringToFront();

		addView(logoIcon);
		addView(bridanoText);
		addView(forumText);
		addView(copyrightText);
	}
	
	public void refresh()
	{
		// measure(0,0) passes UNSPECIFIED specs, so the measured size is the view's natural size.
		// For example, a 200x100 logo on a 480x800 screen lands at (140, 350).
		logoIcon.measure(0,0);
		logoIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(
			AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			(Device.SCREEN_WIDTH-logoIcon.getMeasuredWidth())/2,
			(Device.SCREEN_HEIGHT-logoIcon.getMeasuredHeight())/2));
		// The build text's top is the logo's bottom edge: with the numbers above, (800+100)/2 =
		// 450.
		bridanoText.measure(0,0);
		bridanoText.setLayoutParams(new AbsoluteLayout.LayoutParams(
			AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			(Device.SCREEN_WIDTH-bridanoText.getMeasuredWidth())/2,
			(Device.SCREEN_HEIGHT+logoIcon.getMeasuredHeight())/ 2));
		// The web address sits one build-text height further down, so the two lines stack without
		// overlapping.
		forumText.measure(0,0);
		forumText.setLayoutParams(new AbsoluteLayout.LayoutParams(
			AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			(Device.SCREEN_WIDTH-forumText.getMeasuredWidth())/2,
			(Device.SCREEN_HEIGHT+logoIcon.getMeasuredHeight())/2 + bridanoText.getMeasuredHeight()));
		copyrightText.measure(0,0);
		copyrightText.setLayoutParams(new AbsoluteLayout.LayoutParams(
			AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			(Device.SCREEN_WIDTH-copyrightText.getMeasuredWidth())/2,
			Device.SCREEN_HEIGHT - copyrightText.getMeasuredHeight() - 32));
	}
}
