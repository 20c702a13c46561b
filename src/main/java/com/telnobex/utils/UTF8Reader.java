package com.telnobex.utils;

import com.telnobex.TCPSocket;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

// Reads UTF-8 text from a TCPSocket; a character split across reads is kept until it is whole
public class UTF8Reader
{
	TCPSocket socket;
	byte[] bytes = new byte[16384];
	ByteBuffer in = ByteBuffer.wrap(bytes);
	CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);

	public UTF8Reader(TCPSocket Socket)
	{
		socket = Socket;
	}

	// >0 characters read into Buf, 0 on a timeout, -1 at the end of the stream or on an error
	public int read(char[] Buf, int Offset, int MaxLen)
	{
		int kept = in.position();
		int len = socket.Read(bytes, kept, Math.min(bytes.length - kept, MaxLen));
		if (len <= 0)
			return len;
		in.position(kept + len);
		in.flip();
		CharBuffer out = CharBuffer.wrap(Buf, Offset, MaxLen);
		decoder.decode(in, out, false);
		in.compact();
		return out.position() - Offset;
	}
}
