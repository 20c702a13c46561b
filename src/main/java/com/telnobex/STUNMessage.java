/*
 * Builds and parses STUN messages in one byte array. Each message is a 20-byte header of type,
 * body length and a 16-byte transaction id, followed by type-length-value attributes. body_len
 * counts attribute bytes and matches header bytes 2-3. AddUsername and AddPassword append
 * attributes in call order, growing the array when needed. The getters walk attributes from offset
 * 20 and return the first of the requested type, bounded by both body_len and the array length.
 */
package com.telnobex;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;

public class STUNMessage
{
    /**
     * At least 256 bytes for built messages, so only the first GetLength() bytes are content.
     */
    byte[] buffer;
    int body_len;
    
    // source of the transaction ids
    private static final SecureRandom random = new SecureRandom();
    
    /**
     * Attribute type codes.
     */
    public static final short MAPPED_ADDRESS = 0x0001;
    public static final short RESPONSE_ADDRESS = 0x0002;
    public static final short CHANGE_REQUEST = 0x0003;
    public static final short SOURCE_ADDRESS = 0x0004;
    public static final short CHANGED_ADDRESS = 0x0005;
    public static final short USERNAME = 0x0006;
    public static final short PASSWORD = 0x0007;
    public static final short MESSAGE_INTEGRITY = 0x0008;
    public static final short ERROR_CODE = 0x0009;
    public static final short UNKNOWN_ATTRIBUTES = 0x000a;
    public static final short REFLECTED_FROM = 0x000b;

    /**
     * Message type codes.
     */
    public static final short BindingRequest = 0x0001;
    public static final short BindingResponse = 0x0101;
    public static final short BindingError = 0x0111;
    public static final short AllocateRequest = 0x0003;
    public static final short MAGICCOOKIE = 0x000f;
    
    public STUNMessage(short Type)
    {
    	buffer = new byte[256];
    	body_len = 0;
    	buffer[0] = (byte)(Type >> 8);
    	buffer[1] = (byte)(Type % 256);
    	buffer[2] = (byte)(body_len >> 8);
    	buffer[3] = (byte)(body_len % 256);
    	// Transaction id: 16 ASCII digits, one per byte.
    	for (int i=0; i<16; i++)
    		buffer[4+i] = (byte)('0'+random.nextInt(10));
    	body_len = 0;
    }

	/**
	 * Copies Len bytes. With fewer than 4 bytes, body_len is 0 and no attributes are read.
	 */
	public STUNMessage(byte[] buf, int Len)
	{
		buffer = new byte[Len];
		for (int i=0; i<Len; i++)
			buffer[i] = buf[i];
		
		body_len = (Len >= 4)? ((buffer[2]&0xff)<<8)+(buffer[3]&0xff) : 0;
	}
	
	/**
	 * Reads the port from value bytes 2-3 and the IPv4 address from bytes 4-7, so a shorter value
	 * gives null. Port bytes 0x13 0x88 give 19*256+136 = 5000.
	 */
	public InetSocketAddress GetMappedAddress()
	{
		InetSocketAddress result;
		int p = 20;
		while (p < body_len+20 && p + 4 <= buffer.length)
		{
			int type = (buffer[p]<<8&0x00ffff)+buffer[p+1];
			int len = ((buffer[p+2]&0xff)<<8)+(buffer[p+3]&0xff);
			// Stops when a length would run past the array, as with truncated input.
			if (p + 4 + len > buffer.length)
				break;
			if (type != MAPPED_ADDRESS)
			{
				p += 4+len;
				continue;
			}
			if (len < 8)
				return null;
	    	byte[] addr = {buffer[p+8], buffer[p+9], buffer[p+10], buffer[p+11]};
			try
			{
				result = new InetSocketAddress(InetAddress.getByAddress(addr), (buffer[p+6]<<8&0xffff) + (buffer[p+7]&0xff));
			}
			catch (Throwable e)
			{
				System.out.println("STUNMessage::GetMappedAddress() exception: " + e.getMessage());
				result = null;
			}
			
			return result;
		}
		
		return null;
	}
	
	/**
	 * Same walk and layout as GetMappedAddress, for CHANGED_ADDRESS.
	 */
	public InetSocketAddress GetChangedAddress()
	{
		InetSocketAddress result;
		int p = 20;
		while (p < body_len+20 && p + 4 <= buffer.length)
		{
			int type = (buffer[p]<<8&0x00ffff)+buffer[p+1];
			int len = ((buffer[p+2]&0xff)<<8)+(buffer[p+3]&0xff);
			if (p + 4 + len > buffer.length)
				break;
			if (type != CHANGED_ADDRESS)
			{
				p += 4+len;
				continue;
			}
			if (len < 8)
				return null;
	    	byte[] addr = {buffer[p+8], buffer[p+9], buffer[p+10], buffer[p+11]};
			try
			{
				result = new InetSocketAddress(InetAddress.getByAddress(addr), (buffer[p+6]<<8&0xffff) + (buffer[p+7]&0xff));
			}
			catch (Throwable e)
			{
				System.out.println("STUNMessage::GetChangedAddress() exception: " + e.getMessage());
				result = null;
			}
			
			return result;
		}
		
		return null;
	}

	/**
	 * Decodes with the platform default charset; returns "" when absent.
	 */
	public String GetUsername()
	{
		int p = 20;
		while (p < body_len+20 && p + 4 <= buffer.length)
		{
			int type = (buffer[p]<<8)+buffer[p+1];
			int len = ((buffer[p+2]&0xff)<<8)+(buffer[p+3]&0xff);
			if (p + 4 + len > buffer.length)
				break;
			if (type != USERNAME)
			{
				p += 4+len;
				continue;
			}
			return new String(buffer, p+4, len);
		}
		
		return "";
	}
	
	/**
	 * Same walk as GetUsername, for PASSWORD.
	 */
	public String GetPassword()
	{
		int p = 20;
		while (p < body_len+20 && p + 4 <= buffer.length)
		{
			int type = (buffer[p]<<8)+buffer[p+1];
			int len = ((buffer[p+2]&0xff)<<8)+(buffer[p+3]&0xff);
			if (p + 4 + len > buffer.length)
				break;
			if (type != PASSWORD)
			{
				p += 4+len;
				continue;
			}
			return new String(buffer, p+4, len);
		}
		
		return "";
	}

	public String GetID()
	{
		return new String(buffer, 4, 16);
	}

	/**
	 * Writes at most 16 UTF-8 bytes; a shorter ID leaves the remaining old id bytes.
	 */
	public void SetID(String ID)
	{
		byte[] b;
		try
		{
			b = ID.getBytes("UTF-8");
		}
		catch (Throwable e)
		{
			System.out.println("STUNMessage::SetID() exception: " + e.getMessage());
			return;
		}
		
		int l = b.length;
		if (l > 16)
			l = 16;
		
		for (int i=0; i<l; i++)
			buffer[4+i] = b[i];
	}

	public short GetType()
	{
		return (short)((buffer[0]<<8) + buffer[1]);
	}

	/**
	 * Body length plus the header: a 12-byte body gives 32.
	 */
	public short GetLength()
	{
		return (short)((((buffer[2]&0xff)<<8) + (buffer[3]&0xff))+20); // 20 = header length
	}

	/**
	 * The internal array itself, not a copy.
	 */
	public byte[] GetBytes()
	{
		return buffer;
	}

	/**
	 * Appends at 20 + body_len a two-byte type, a two-byte length and the UTF-8 bytes. body_len
	 * grows by 4 plus the value length, so "ab" adds 6.
	 */
	public void AddUsername(String User)
	{
		byte[] buf;
		try { buf = User.getBytes("UTF-8"); } catch (Throwable e) { return; }
		int p = body_len + 20;
		// Grows to exactly fit, keeping existing bytes.
		if (p+4+buf.length > buffer.length) buffer = java.util.Arrays.copyOf(buffer, p+4+buf.length);
		body_len += buf.length+2+2; // 2 for type, 2 for len
    	buffer[2] = (byte)(body_len >> 8);
    	buffer[3] = (byte)(body_len % 256);
		
		buffer[p] = 0; buffer[p+1] = USERNAME;
		buffer[p+2] = (byte)(buf.length >> 8);
		buffer[p+3] = (byte)(buf.length % 256);
		for (int i=0;i<buf.length;i++)
			buffer[p+4+i] = buf[i];
	}

	/**
	 * Same layout as AddUsername, with type PASSWORD.
	 */
	public void AddPassword(String Pass)
	{
		byte[] buf;
		try { buf = Pass.getBytes("UTF-8"); } catch (Throwable e) { return; }
		int p = body_len + 20;
		if (p+4+buf.length > buffer.length) buffer = java.util.Arrays.copyOf(buffer, p+4+buf.length);
		body_len += buf.length+2+2; // 2 for type, 2 for len
    	buffer[2] = (byte)(body_len >> 8);
    	buffer[3] = (byte)(body_len % 256);
		
		buffer[p] = 0; buffer[p+1] = PASSWORD;
		buffer[p+2] = (byte)(buf.length >> 8);
		buffer[p+3] = (byte)(buf.length % 256);
		for (int i=0;i<buf.length;i++)
			buffer[p+4+i] = buf[i];
	}
}
