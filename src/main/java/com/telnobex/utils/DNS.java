/*
 * Wraps native SRV lookup and IP conversion from the gtutils library, which each construction
 * loads. ResolvSRV clears the previous IP and port results before calling the native lookup.
 */
package com.telnobex.utils;

public class DNS
{
	private String mResultIP;
	private String mResultPort;

	public DNS()
	{
		System.loadLibrary("gtutils");
	}

	public static native int convertIP(String cIP,byte[] ip);

	public native int resolvSRV(String HostName);

	public int ResolvSRV(String HostName)
	{
		mResultIP = null;
		mResultPort = null;
		return resolvSRV(HostName);
	}

	public String getResultIP()
	{
	   return mResultIP;
	}

	public String getResultPort()
	{
	   return mResultPort;
	}
}
