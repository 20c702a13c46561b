package com.telnobex.jungle;

// One received datagram: an RTP packet, or a STUN message on the same port
public class RTPPacket
{
	public byte[] buffer;
	int length = 0;

	public RTPPacket(int Size)
	{
		buffer = new byte[Size];
	}

	public void SetLength(int Len)
	{
		length = Len;
	}

	public int Length()
	{
		return length;
	}

	// bytes 0-1, unsigned: below 4096 a STUN message type, else V/P/X/CC, M and the payload type
	public int GetType()
	{
		return ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
	}

	// 12 bytes, 4 per CSRC, and the extension header with its words when X is set
	public int GetHeaderSize()
	{
		int size = 12 + 4 * (buffer[0] & 0x0f);
		if ((buffer[0] & 0x10) != 0)
			size += 4 + 4 * (((buffer[size + 2] & 0xff) << 8) | (buffer[size + 3] & 0xff));
		return size;
	}

	public int GetSequenceNumber()
	{
		return ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
	}
}
