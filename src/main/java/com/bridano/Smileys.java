/*
 * Cuts one sheet image into square smiley bitmaps on a background thread, guided by a raw text
 * resource. Its first line gives the tile size, and each later line lists the tab-separated names
 * for one tile in row order. Every name gets a numeric alias. placeSmileys turns names in text
 * into img tags pointing at "SMILEYS/<alias>", and getImageView builds a view for an alias. The
 * tables fill while the UI may read them, so either can see a partial set.
 */
package com.bridano;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListSet;

public class Smileys
{
	static final int SMILEYS_DESCR  = R.raw.smiles;
	static final int SMILEYS_IMAGES = R.drawable.smiles;
	
	public int smiley_size = 0;
	public Hashtable<String, Bitmap> smileys = new Hashtable<String, Bitmap>();
	public Hashtable<String, String> alias2name = new Hashtable<String, String>();
	public Hashtable<String, String> name2alias = new Hashtable<String, String>();
	private ConcurrentSkipListSet<String> sorted_names = null; // filled by the loading thread while the UI reads it
	Bridano activity;

	public Smileys(Bridano Act)
	{
		activity = Act;
		// Longest names come first, so a name that contains a shorter one is replaced before the
		// shorter one can break it up.
		sorted_names = new ConcurrentSkipListSet<String>(new SmileySorter());

		new Thread()
		{
			@Override
			public void run()
			{
				Load();
			}
		}.start();
	}

	public boolean Load()
	{
		int len;
		String descr = "";
		boolean loaded = false;

		InputStream descr_stream;
		try
		{
			descr_stream = activity.getResources().openRawResource(SMILEYS_DESCR);
		}
		catch (Throwable e)
		{
			return loaded;
		}

		try
		{
			byte[] buf = new byte[8192];
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(); // decoded whole: a character may span two reads

			while ((len = descr_stream.read(buf)) > 0)
				bytes.write(buf, 0, len);
			descr = bytes.toString("UTF-8");

			descr_stream.close();
		}
		catch (Throwable e)
		{
			return loaded;
		}

		String[] descrs = descr.split("\r\n");

		if(descrs.length > 1)
		{
			smiley_size = Integer.parseInt(descrs[0]);

			Bitmap big_image = BitmapFactory.decodeResource(activity.getResources(), SMILEYS_IMAGES);
			int width = big_image.getWidth();
			int height = big_image.getHeight();

			int index = 0;
			int alias_number = 0;

			// Tiles run left to right, then top to bottom. E.g. a 96x64 sheet with size 32 gives 3
			// columns and 2 rows, 6 tiles; integer division drops any partial edge strip.
			for (int i = 0; i < height/smiley_size; i++) {
				for (int j = 0; j < width/smiley_size; j++) {
			        try {
			        	Bitmap smiley = Bitmap.createBitmap(big_image, j*smiley_size, i*smiley_size, smiley_size, smiley_size, null, true);
			            String[] names = descrs[index + 1].split("\t");

			            for(int k = 0; k < names.length; k++) {
			            	// Aliases count names, not tiles, so a tile with two names gets two
			            	// aliases for the same bitmap.
			            	String alias = "" + alias_number;

			            	smileys.put(names[k], smiley);
				            alias2name.put(alias, names[k]);
				            name2alias.put(names[k], alias);
				            sorted_names.add(names[k]);

				            alias_number++;
			            }

			            index++;
		            } catch (Throwable e) {
		            	// Any failure, such as fewer description lines than tiles, stops loading
		            	// and returns false but keeps the tiles already added.
		            	return loaded;
		            }
				}
			}
			
			loaded = true;
		}

		return loaded;
	}
	
	public ImageView getImageView(String alias) {
		ImageView img = new ImageView(activity);
		img.setMaxWidth(smiley_size);
		img.setMaxHeight(smiley_size);
		
		String name = alias2name.get(alias); // null for an unknown alias, or before loading has finished
		Bitmap bmp = (name == null)? null : smileys.get(name);
		if (bmp != null) {
			img.setImageBitmap(bmp);
		}
		
		return img;
	}
	
	public String placeSmileys(String input) {
		Iterator<String> iter = sorted_names.iterator();
		
		while (iter.hasNext()) {
			String name = iter.next();
			String alias = name2alias.get(name);
			String html = "<img src=\"SMILEYS/" + alias + "\">";
			// Plain substring replacement of every occurrence, not a regex.
			input = input.replace(name, html);
		}
		
		return input;
	}

	static class SmileySorter implements Comparator<String>
	{
		@Override
		public int compare(String KeyA, String KeyB)
		{
			// Longer keys sort first, and equal lengths sort in reverse string order. Equal
			// strings compare as 0, so the set holds each name once.
			return KeyA.length() > KeyB.length() ? -1 : KeyA.length() < KeyB.length() ? 1 : KeyB.compareTo(KeyA);
		}
	}
}
