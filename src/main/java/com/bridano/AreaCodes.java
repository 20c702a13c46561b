/*
 * Loads a raw resource of CRLF-separated lines, each a tab-separated prefix and country, into a
 * static table shared by all instances, and answers lookups from it. Both static lookups return ""
 * until some constructor has finished loading. A failed open or read returns early and leaves the
 * table unmarked.
 */
package com.bridano;

import android.content.Context;

import java.io.InputStream;
import java.util.Hashtable;

class AreaCodes
{
	final static int AREA_CODE_FILE = R.raw.dest;
	private static Hashtable<String, String> mAreaCodes = new Hashtable<String, String>();
	private static boolean mLoad = false;
	public Context activity;

	public AreaCodes(Context Act)
	{
		activity = Act;
		InputStream dest;
		try
		{
			dest = activity.getResources().openRawResource(AREA_CODE_FILE);
		}
		catch (Throwable t) { return; }

		String Result = "";
		try
		{
			byte[] Buffer = new byte[8192];
			java.io.ByteArrayOutputStream Bytes = new java.io.ByteArrayOutputStream(); // decoded whole: a character may span two reads

			int Len;

			while ((Len = dest.read(Buffer)) > 0)
			{
				Bytes.write(Buffer, 0, Len);
			}
			Result = Bytes.toString("UTF-8");

			dest.close();
		}
		catch (Throwable t) { return; }

		// Entries with an empty prefix or country are skipped, and a repeated prefix keeps the
		// last country read.
		String[] areas = Result.split("\r\n");
		for (int i=0; i<areas.length; i++)
		{
			String line = areas[i];
			String[] code = line.split("\t");
			String prefix = code[0];
			String country = code[1];

			if ((prefix.length() > 0) && (country.length() > 0))
				mAreaCodes.put(prefix, country);
		}

		mLoad = true;
	}

	public static String getAreaCode(String dst)
	{
		if (!mLoad) return("");

		dst = dst.replaceAll("\\-","");
		dst = dst.replaceAll("\\+","");
		int Len = dst.length();
		// Longest-prefix match: "+44-20" becomes "4420", then "4420", "442" and "44" are tried in
		// turn. An empty number returns "".
		while (Len > 0)
		{
			String sub = dst.substring(0,Len);
			if (mAreaCodes.containsKey(sub))
				return(sub);
			Len--;
		}
		return("");
	}

	public static String getCountry(String prefix)
	{
		if (!mLoad) return("");

		if (!mAreaCodes.containsKey(prefix))
		{
			return("");
		}
		return(mAreaCodes.get(prefix));
	}
}
