/*
 * Plain UDP socket whose default destination is resolved in the constructor. Write overloads send
 * the whole buffer or its first Len bytes to that default or to a given address, returning the
 * length sent or -1 after printing the error. Read fills the caller's buffer, records the sender
 * and returns 0 on timeout. state becomes 1 only when the host resolves and the socket is created.
 */
package com.telnobex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class UDPSocket {
	DatagramSocket socket;
	DatagramPacket send_datagram;
	DatagramPacket recv_datagram;
	public InetSocketAddress sendto_addr;
	ZConnection NetworkConnection;
	public InetAddress received_from_addr;
	public int received_from_port;
	int state;
	int timeout;

	
	public boolean isConnected()
	{
		if (state > 0)
			return true;
		return false;
	}

	
	public int Read(byte[] Buffer)
	{
		int i = 0;
		// Buffer must be non-null; the one reused packet takes the caller's array on each call.
		recv_datagram.setData(Buffer);
		recv_datagram.setLength(Buffer.length);
		try {
			socket.receive(recv_datagram);
		} catch (SocketTimeoutException e) {
			// A timeout returns 0, separate from -1 for any other failure.
			return i;
		} catch (Throwable e) {
			return -1;
		}
		received_from_addr = recv_datagram.getAddress();
		received_from_port = recv_datagram.getPort();
		i = recv_datagram.getLength();
		return i;
	}

	
	public int Write(byte[] Buffer, InetSocketAddress To)
	{
		send_datagram.setData(Buffer);
		// Sends all of Buffer; the Len overloads send only part of it.
		send_datagram.setLength(Buffer.length);
		send_datagram.setSocketAddress(To);
		try {
			socket.send(send_datagram);
		} catch (Throwable e) {
			System.out.println("UDPSocket::Write() " + e.getMessage());
			return -1;
		}
		return send_datagram.getLength();
	}
	
	
	public int Write(byte[] Buffer)
	{
		send_datagram.setData(Buffer);
		send_datagram.setLength(Buffer.length);
		send_datagram.setSocketAddress(sendto_addr);
		try {
			socket.send(send_datagram);
		} catch (Throwable e) {
			System.out.println("UDPSocket::Write() " + e.getMessage());
			return -1;
		}
		return send_datagram.getLength();
	}

	
	public int Write(byte[] Buffer, int Len, InetSocketAddress To)
	{
		send_datagram.setData(Buffer);
		send_datagram.setLength(Len);
		send_datagram.setSocketAddress(To);
		try {
			socket.send(send_datagram);
		} catch (Throwable e) {
			System.out.println("UDPSocket::Write() " + e.getMessage());
			return -1;
		}
		return send_datagram.getLength();
	}


	public int Write(byte[] Buffer, int Len)
	{
		send_datagram.setData(Buffer);
		send_datagram.setLength(Len);
		send_datagram.setSocketAddress(sendto_addr);
		try {
			socket.send(send_datagram);
		} catch (Throwable e) {
			System.out.println("UDPSocket::Write() " + e.getMessage());
			return -1;
		}
		return send_datagram.getLength();
	}

	
	public void SetTimeout(int T)
	{
		// A value of 0 makes receive block with no timeout.
		timeout = T;
		try {
			socket.setSoTimeout(T);
		} catch (Throwable e) {
		}
	}

	
	public void SetSendAddress(String Addr, String Port)
	{
		// An unresolvable name yields the wildcard address; a non-numeric port throws to the
		// caller.
		sendto_addr = new InetSocketAddress(ResolveName(Addr), Integer.parseInt(Port));
	}

	
	public void SetSendAddress(InetSocketAddress Addr)
	{
		sendto_addr = Addr;
	}


	public InetAddress ResolveName(String HostName)
	{
		InetAddress i = null;
		try {
			i = InetAddress.getByName(HostName);
		} catch (Throwable e) {
		}
		return i;
	}

	
	public UDPSocket(ZConnection NCon, String Host, String Port)
	{
		if (NCon == null)
		{
			System.out.println("UDPSocket::UDPSocket() NCon is null!");
			state = 0;
			return;
		}

		InetAddress addr = ResolveName(Host);
		// An unresolvable host leaves state 0 and no socket; a non-numeric Port throws
		// NumberFormatException out of the constructor.
		sendto_addr = (addr == null)? null : new InetSocketAddress(addr, Integer.parseInt(Port));
		if (sendto_addr == null)
		{
			state = 0;
			return;
		}

		send_datagram = new DatagramPacket(new byte[1], 1);
		recv_datagram = new DatagramPacket(new byte[1], 1);

		try {
			// The no-argument DatagramSocket binds an ephemeral local port on the wildcard
			// address.
			socket = new DatagramSocket();
		} catch (Throwable e) {
			System.out.println("UDPSocket::UDPSocket() exception: " + e.getMessage());
			state = 0;
			return;
		}

		state = 1;
		System.out.println("UDPSocket() create with: " + sendto_addr.toString());
	}
	
	
	public void Close()
	{
		if (socket != null)
			socket.close();
	}
	
	
	static public boolean IsRFC1918(String Addr)
	{
		String[] s = Addr.split("\\.");
		
		// Strings without four dot-separated parts are treated as private.
		if (s.length != 4)
			return true;
		
		long lng = Integer.parseInt(s[0]) * 256 * 256 * 256 +
				   Integer.parseInt(s[1]) * 256 * 256 +
				   Integer.parseInt(s[2]) * 256 +
				   Integer.parseInt(s[3]);

		if ((lng & 0xffff0000L) == 0xc0a80000L) return true; //192.168.x.x
		if ((lng & 0xff000000L) == 0x7f000000L) return true; //127.x.x.x
		if ((lng & 0xff000000L) == 0x0a000000L) return true; //10.x.x.x
		if ((lng & 0xfff00000L) == 0xac100000L) return true; //172.16.x.x - 172.31.x.x
		return false;
	}
}
