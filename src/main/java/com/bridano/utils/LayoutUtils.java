/*
 * Holds fixed width and height pairs built from MATCH_PARENT and WRAP_CONTENT and applies them to
 * a view as new layout params.
 */
package com.bridano.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LayoutUtils
{
	public enum Layout
	{
		WidthFill_HeightFill(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
		WidthFill_HeightWrap(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
		WidthWrap_HeightWrap(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final int width, height;

		Layout(int Width, int Height)
		{
			width = Width;
			height = Height;
		}

		// for a child of a LinearLayout
		public void applyLinearLayoutParams(View v)
		{
			v.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}

		/**
		 * Plain ViewGroup params carry only width and height, with no margins, unlike the
		 * LinearLayout variant.
		 */
		public void applyViewGroupParams(View v)
		{
			v.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		}
	}
}
