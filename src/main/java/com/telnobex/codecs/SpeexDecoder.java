/*
 * Wraps a native Speex decoder. The constructor loads the codecs library, passes Quality to create
 * and keeps the returned handle in context. Decode passes that handle to native decode, and Close
 * passes it to destroy.
 */
package com.telnobex.codecs;

public class SpeexDecoder {
	
	public SpeexDecoder(int Quality)
	{
		System.loadLibrary("codecs");
		context = create(Quality);
	}
	
	public void Close() 
	{
		destroy(context);
	}
	
	public int 	Decode(byte[] from, int from_offset,  int from_len, short[] to, int to_offset, int to_len)
	{
		return decode(context, from, from_offset,  from_len, to, to_offset, to_len);
	}
	
	public native int  create(int quality);
	public native int  destroy(int context);
	public native int  decode(int context, byte[] from, int from_offset,  int from_len, short[] to, int to_offset, int to_len);
	
	int context = 0;
}
