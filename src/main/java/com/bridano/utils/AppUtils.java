package com.bridano.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AppUtils
{
	// W, H: size in pixels, or -1 to leave it to the caller; ResId: drawable, or -1 (0 when not found) for none
	public static ImageView createImageView(Context ctx, int W, int H, int ResId)
	{
		ImageView image = new ImageView(ctx);
		if (ResId > 0)
			image.setImageResource(ResId);
		if (W > 0 && H > 0)
			image.setLayoutParams(new ViewGroup.LayoutParams(W, H));
		return image;
	}
}
