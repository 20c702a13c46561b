/*
 * Wraps a native Speex encoder. The constructor loads the codecs library, passes Quality to create
 * and keeps the returned handle in context. Encode passes that handle to native encode, and Close
 * passes it to destroy.
 */
package com.telnobex.codecs;

public class SpeexEncoder 
{
	public SpeexEncoder(int Quality)
	{
		System.loadLibrary("codecs");
		context = create(Quality);
	}
	
	public void Close() 
	{
		destroy(context);
	}
	
	public int 	Encode(short[] from, int from_offset,  int from_len, byte[] to, int to_offset, int to_len)
	{
		return encode(context, from, from_offset,  from_len, to, to_offset, to_len);
	}
	
	public native int  create(int quality);
	public native int  destroy(int context);
	public native int  encode(int context, short[] from, int from_offset,  int from_len, byte[] to, int to_offset, int to_len);
	
	int context = 0;
}
