package com.telnobex.utils;

import java.nio.charset.StandardCharsets;

public class Base64
{
	public static String encodeBytes(byte[] Source)
	{
		return encodeBytes(Source, 0, Source.length, 0);
	}

	public static String encodeBytes(byte[] Source, int Off, int Len, int Options)
	{
		byte[] part = new byte[Len];
		System.arraycopy(Source, Off, part, 0, Len);
		return java.util.Base64.getEncoder().encodeToString(part);
	}

	public static String encodeString(String S)
	{
		return encodeBytes(S.getBytes(StandardCharsets.UTF_8));
	}

	// throws IllegalArgumentException on bad input; white space (line breaks in BINVAL) is skipped
	public static byte[] decode(String S)
	{
		return java.util.Base64.getDecoder().decode(S.replaceAll("\\s", ""));
	}

	// null on bad input
	public static byte[] decodeToBytes(String S)
	{
		try {
			return decode(S);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// "" on bad input
	public static String decodeToString(String S)
	{
		byte[] b = decodeToBytes(S);
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}
}
