/*
 * Places a logo image at the screen centre with an indeterminate progress bar directly under it,
 * using absolute coordinates. The constructor creates both views and calls refresh, which measures
 * them against Device's screen size and stores their positions in new layout params. Call refresh
 * again when that size changes.
 */
package com.bridano;

import android.app.Activity;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bridano.utils.AppUtils;

//==================================================================================================
// Centered logo with an indeterminate progress bar below it
//==================================================================================================
public class MyProgressBar extends AbsoluteLayout {
	private Activity      activity;
	private ImageView     logoIcon;
	private ProgressBar   progressBar;

	// Icon and progress positions
	private int icon_x, icon_y;
	private int progress_x, progress_y;
	
	//----------------------------------------------------------------------------------------------
	public MyProgressBar(Activity Act, String logoIconName) {
		super(Act);
		activity = Act;
		
	  // Create logo image
		logoIcon = AppUtils.createImageView(Act, -1, -1, -1);
		// The logo is looked up by drawable name in the com.bridano package; an unknown name
		// yields id 0.
		logoIcon.setImageResource(activity.getResources().getIdentifier(logoIconName, "drawable", "com.bridano"));
		addView(logoIcon);

		progressBar = new ProgressBar(Act);
		addView(progressBar);
		
		refresh();
	}
	
	//----------------------------------------------------------------------------------------------
	public void refresh() {
	  // Update logo Icon position
		logoIcon.bringToFront();
		logoIcon.measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
		// For example, on a 480x800 screen with a 100x100 logo, the icon sits at (190, 350).
		icon_x = (Device.SCREEN_WIDTH - logoIcon.getMeasuredWidth()) / 2;
		icon_y = (Device.SCREEN_HEIGHT - logoIcon.getMeasuredHeight()) / 2;
		logoIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, icon_x, icon_y));
		  
	  // Update progress bar
		progressBar.measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
		progress_x = (Device.SCREEN_WIDTH - progressBar.getMeasuredWidth()) / 2;
		// The bar's top edge sits at the logo's bottom edge, 450 in that example, and the bar is
		// centred horizontally on its own width.
		progress_y = icon_y + logoIcon.getMeasuredHeight();
		progressBar.setIndeterminate(true);
		progressBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, progress_x, progress_y));
	}
}
