/*
 * Fills its parent with a camera screen. A CameraView of the given size is centered on the Device
 * dimensions, a hint bubble spans the top, and OK and delete icons near the bottom right start
 * hidden. The camera key or D-pad center asks the CameraView to take a picture. The public data
 * field holds the picture bytes: confirm() hands them to the callback only when present, while
 * delete() clears them and rebuilds every child through create(). refresh() reapplies the
 * positions from the current Device values.
 */
package com.bridano;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class CameraManager extends AbsoluteLayout
{
	public byte[] data = null;
	public TextView mText;
	public ImageView okButton;
	public ImageView deleteButton;
	public CameraView mCameraView;
	public CameraCallback callback;
	public Bridano activity;
	int w, h;

	public CameraManager(Bridano Act, int Width, int Height, CameraCallback Callback)
	{
		super(Act);

		activity = Act;
		callback = Callback;

		w = Width;
		h = Height;

		setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0));

		create();
	}

	public void create()
	{
		measure(0,0);

		mCameraView = new CameraView(activity, this);
		mCameraView.setLayoutParams(new AbsoluteLayout.LayoutParams(
			w, h,
			(Device.SCREEN_WIDTH-w)/2, (Device.SCREEN_HEIGHT-h)/2));

		mText = new TextView(activity);
        mText.setText("Rotate your phone on 90 degrees\nclick Trackball to take picture");
        mText.setBackgroundResource(R.drawable.chat_bubble_grey);
        mText.setPadding(15, 5, 10, 5);
    	mText.setShadowLayer(1, 1, 1, Color.BLACK);
		mText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        mText.setGravity(android.view.Gravity.CENTER);
        mText.setLayoutParams(new AbsoluteLayout.LayoutParams(
        	LayoutParams.FILL_PARENT,
        	LayoutParams.WRAP_CONTENT,0,0));

		okButton = new ImageView(activity);
		okButton.setImageResource(android.R.drawable.ic_menu_set_as);
		// The icons sit 48 px apart at the bottom right. On a 480x800 screen, OK is at (384, 720)
		// and delete at (432, 720), 80 px above the bottom edge.
		okButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
        	LayoutParams.WRAP_CONTENT,
        	LayoutParams.WRAP_CONTENT,
        	Device.SCREEN_WIDTH-96,
        	Device.SCREEN_HEIGHT-48-32));
		okButton.setVisibility(GONE);
		okButton.setOnClickListener(
			new OnClickListener()
			{
				public void onClick(View v)
				{
					confirm();
				}
			}
		);

		deleteButton = new ImageView(activity);
		deleteButton.setImageResource(android.R.drawable.ic_menu_delete);
		deleteButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
        	LayoutParams.WRAP_CONTENT,
        	LayoutParams.WRAP_CONTENT,
        	Device.SCREEN_WIDTH-48,
        	Device.SCREEN_HEIGHT-48-32));
		deleteButton.setVisibility(GONE);
		deleteButton.setOnClickListener(
			new OnClickListener()
			{
				public void onClick(View v)
				{
					delete();
				}
			}
		);

		addView(mCameraView);
		addView(mText);
		addView(okButton);
		addView(deleteButton);
	}

	public void refresh()
	{
		mCameraView.setLayoutParams(new AbsoluteLayout.LayoutParams(
			w, h,
			(Device.SCREEN_WIDTH-w)/2, (Device.SCREEN_HEIGHT-h)/2));
		okButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
        	LayoutParams.WRAP_CONTENT,
        	LayoutParams.WRAP_CONTENT,
        	Device.SCREEN_WIDTH-96,Device.SCREEN_HEIGHT-48-32));
		deleteButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
	    	LayoutParams.WRAP_CONTENT,
	    	LayoutParams.WRAP_CONTENT,
	    	Device.SCREEN_WIDTH-48,Device.SCREEN_HEIGHT-48-32));
	}

	public boolean onKeyDown(int KeyCode, KeyEvent Evt)
	{
		switch (KeyCode)
		{
			// Both keys fall through to the same capture call and report the key as handled.
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				mCameraView.TakePicture();
				return true;
			default:
				// Other keys return false so they are left for other handlers.
				return false;
		}
	}

	public void confirm()
	{
		// Nothing is sent to the callback until a picture is stored in data.
		if (data == null) return;

		callback.onPicture(data);
	}

	public void delete()
	{
		data = null;
		// The old children are discarded and create() builds new ones, so references to the
		// previous CameraView or buttons no longer point at what is shown.
		removeAllViews();
		create();
	}
}
