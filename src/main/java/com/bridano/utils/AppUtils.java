package com.bridano.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class AppUtils
{
	// W, H: size in pixels, or -1 to leave it to the caller; ResId: drawable, or -1 (0 when not found) for none
	public static ImageView createImageView(Context ctx, int W, int H, int ResId)
	{
		ImageView image = new ImageView(ctx);
		// ResId of 0 or below leaves the view without an image, so -1 and a failed lookup both
		// mean none.
		if (ResId > 0)
			image.setImageResource(ResId);
		// Unless both sizes are positive, no layout params are set here.
		if (W > 0 && H > 0)
			image.setLayoutParams(new ViewGroup.LayoutParams(W, H));
		return image;
	}

	// a button that shows its art (ResId, as a background) with the word that says what it does
	public static TextView createWordButton(Context ctx, int ResId, String Word)
	{
		TextView button = new TextView(ctx);
		// As a background the art fills the view, and the centred word is drawn over it.
		button.setBackgroundResource(ResId);
		button.setGravity(Gravity.CENTER);
		button.setText(Word);
		return button;
	}
}
