/*
 * Holds the state of one transfer. Incoming bytes build up in a fixed buffer sized at
 * construction, while outgoing ones are read from input in block_size pieces numbered by seq. Save
 * writes the received bytes into the download directory taken from shared preferences.
 */
package com.bridano;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class XMPPFileTransferData
{
	String from = "";
	String name = "";
	String hash = "";
	String desc = "";
	String sid = "";
	String iq_id = "";
	String method = "";

	File file = null;
	FileInputStream input = null;
	int block_size = 4096;
	int seq = 0;
	
	long size = -1;
	long tx_rx_size = 0;
	
	boolean incoming = false;
	boolean accepted = false;
	
	byte[] buffer = null;
	Context context = null;
	
	public XMPPFileTransferData(Context C,int Size)
	{
		buffer = new byte[Size];
		context = C;
	}
	
	/**
	 * Returns false without copying when the block would overflow the buffer. For example, with a
	 * 10000-byte buffer holding 8192, a 4096-byte block gives 12288 > 10000, so it is refused.
	 */
	public boolean AppendData(byte data[])
	{
		if(data.length+tx_rx_size>buffer.length) return false;
		System.arraycopy(data,0,buffer,(int)tx_rx_size,data.length);
		tx_rx_size+=data.length;
		return true;
	}
	
	// false when the file could not be written
	public boolean Save()
	{
		SharedPreferences prefs = context.getSharedPreferences(Preferences.PREF_FILE_NAME,Context.MODE_PRIVATE);
		String Path = prefs.getString("DownloadPath","/sdcard/bridano/downloads");
		// the name comes from the peer, so keep only its last path element
		String FileName = Path+"/"+(name==null ? name : new File(name).getName());
		try
		{
			File f = new File(Path);
			f.mkdirs();
		}
		catch(Throwable e) {}
		
		// Try-with-resources closes the stream. Only the tx_rx_size bytes actually received are
		// written.
		try (FileOutputStream io = new FileOutputStream(FileName))
		{
			io.write(buffer,0,(int)tx_rx_size);
			io.flush();
		}
		catch(Throwable e) { return false; }
		return true;
	}
}
