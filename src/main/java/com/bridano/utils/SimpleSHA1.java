package com.bridano.utils;

import java.security.MessageDigest;

public class SimpleSHA1
{
	// SHA-1 of the raw bytes as 40 lower-case hex characters (the XEP-0153 avatar hash)
	public static String SHA1(byte[] data)
	{
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-1").digest(data);
		} catch (Throwable e) {
			// Every Java platform must provide SHA-1; the checked exception is rethrown unchecked.
			throw new RuntimeException(e);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
