package com.telnobex.utils;

import java.util.Vector;

public class Utils
{
	// splits at each literal Sep, keeping the empty fields, the trailing ones too
	public static Vector<String> strSplit(String S, String Sep)
	{
		Vector<String> result = new Vector<String>();
		int start = 0, end;
		while ((end = S.indexOf(Sep, start)) >= 0) {
			result.add(S.substring(start, end));
			start = end + Sep.length();
		}
		result.add(S.substring(start));
		return result;
	}
}
