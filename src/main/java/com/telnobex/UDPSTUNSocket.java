package com.telnobex;

import com.telnobex.utils.DNS;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

public class UDPSTUNSocket {
	int timeout;
	public byte[] byte_buf = new byte[4];
	DatagramSocket socket;
	DatagramPacket send_datagram;
	DatagramPacket recv_datagram;

	public InetSocketAddress stun_addr;
	
	ZConnection NetworkConnection;
	
	public InetSocketAddress stun_addr2;
	public InetSocketAddress turn_addr;
	public InetSocketAddress sendto_addr;
	
	public InetSocketAddress local_addr;
	public InetSocketAddress turnmapped_addr;
	public InetSocketAddress public_addr;
	
	public InetAddress received_from_addr;
	public int received_from_port;
	int state;


	public boolean isConnected()
	{
		if (state > 0)
			return true;
		return false;
	}
	
	
	public int Read(byte[] Buffer)
	{
		int i = 0;
		if (Buffer != null)
		{
			try {
				recv_datagram.setData(Buffer);
				recv_datagram.setLength(Buffer.length);
				socket.receive(recv_datagram);
			} catch (SocketTimeoutException e) {
				return i;
			} catch (Throwable e) {
				return -1;
			}
			received_from_addr = recv_datagram.getAddress();
			received_from_port = recv_datagram.getPort();
			i = recv_datagram.getLength();
		}
		return i;
	}
	
	
	public int Write(byte[] Buffer, int Len, InetSocketAddress To)
	{
		send_datagram.setData(Buffer);
		send_datagram.setLength(Len);
		send_datagram.setSocketAddress(To);
		try {
			socket.send(send_datagram);
		} catch (Throwable e) {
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
			return -1;
		}
		return send_datagram.getLength();
	}

	
	public void SetTimeout(int T)
	{
		timeout = T;
		try {
			socket.setSoTimeout(T);
		} catch (Throwable e) {
		}
	}

	
	public void SetSendAddress(String Addr, String Port)
	{
		sendto_addr = new InetSocketAddress(ResolveName(Addr), Integer.parseInt(Port));
	}
	
	
	public void SetSendAddress(InetSocketAddress Addr)
	{
		sendto_addr = Addr;
	}

	
	public InetAddress ResolveName2(String HostIP)
	{
		byte[] b = new byte[4];
		String[] s = HostIP.split("\\.");
		InetAddress i = null;
		
		if (s.length != 4)
			return null;
		b[0] = (byte) Integer.parseInt(s[0]);
		b[1] = (byte) Integer.parseInt(s[1]);
		b[2] = (byte) Integer.parseInt(s[2]);
		b[3] = (byte) Integer.parseInt(s[3]);
		try {
			i = InetAddress.getByAddress(HostIP, b);
		} catch (Throwable e) {
		}
		return i;
	}

	
	public InetAddress ResolveName3(String HostIP)
	{
		InetAddress i = null;
		try {
			DNS.convertIP(HostIP, byte_buf);
			i = InetAddress.getByAddress(HostIP, byte_buf);
		} catch (Throwable e) {
		}
		return i;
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
	
	
	public UDPSTUNSocket(ZConnection NCon)
	{
		if (NCon == null)
		{
			System.out.println("UDPSocket::UDPSocket() NCon is null!");
			state = 0;
			return;
		}
		NetworkConnection = NCon;
		
		if (NetworkConnection.stun_server == null || NetworkConnection.stun_port == null)
		{
			state = 0;
			return;
		}
		// Wildcard address with port 0 until SetSendAddress gives a real destination.
		sendto_addr = new InetSocketAddress(0);
		send_datagram = new DatagramPacket(new byte[1], 1);
		recv_datagram = new DatagramPacket(new byte[1], 1);
		
		try {
			socket = new DatagramSocket();
		} catch (Throwable e) {
			state = 0;
			return;
		}
		
		state = 1;
		try {
			socket.setReuseAddress(true);
			socket.setSendBufferSize(128);
			socket.setReceiveBufferSize(768);
			socket.setTrafficClass(224);
		} catch (Throwable e) {}

		InetAddress stun_ip = ResolveName(NetworkConnection.stun_server);
		// An unresolvable STUN server leaves stun_addr null and state at 1.
		stun_addr = (stun_ip == null)? null : new InetSocketAddress(stun_ip, Integer.parseInt(NetworkConnection.stun_port));
		
		if (stun_addr != null)
		{
			SetTimeout(3000);
			state = 1;
			
			if (STUNBind() == true)
				state = 2;
		}
	}
	
	
	/**
	 * Up to three attempts with a 2-second timeout, so a silent server fails after about 6
	 * seconds. Each attempt connects to stun_addr so only its reply is received and needs at least
	 * 32 bytes with both a mapped and a changed address. After disconnecting, the request is
	 * repeated to the changed address, which must return a mapped address. A timeout at either
	 * stage restarts the attempt.
	 */
	public boolean STUNBind()
	{
		STUNMessage req = new STUNMessage(STUNMessage.BindingRequest);
		byte buf[] = new byte[256], i;
		int read_bytes;
		
		SetTimeout(2000);
		
		for (i = 0; i < 3; i++)
		{
			try {
				socket.connect(stun_addr);
			} catch (Throwable e) {
			}
			
			Write(req.GetBytes(), req.GetLength(), stun_addr);
			read_bytes = Read(buf);
			if (read_bytes == 0)
				continue;
			if (read_bytes < 32)
			{
				// Disconnecting before each return leaves the socket free to exchange with any
				// peer.
				socket.disconnect();
				return false;
			}
			STUNMessage resp = new STUNMessage(buf, read_bytes);
			if ((public_addr = resp.GetMappedAddress()) == null)
			{
				socket.disconnect();
				return false;
			}
			if ((stun_addr2 = resp.GetChangedAddress()) == null)
			{
				socket.disconnect();
				return false;
			}
			// Read while connected, so this is the local address routed to the server rather than
			// the wildcard.
			local_addr = (InetSocketAddress) socket.getLocalSocketAddress();
			socket.disconnect();

			// repeat the request against the server's alternate address
			Write(req.GetBytes(), req.GetLength(), stun_addr2);
			read_bytes = Read(buf);
			if (read_bytes == 0)
				continue;
			if (read_bytes < 32)
				return false;

			STUNMessage resp2 = new STUNMessage(buf, read_bytes);
			InetSocketAddress public_addr2 = null;
			if ((public_addr2 = resp2.GetMappedAddress()) == null)
				return false;

			// After success the buffers grow from the construction-time 128 and 768 bytes to 256
			// and 10240.
			try {
				socket.setReuseAddress(true);
				socket.setSendBufferSize(256);
				socket.setReceiveBufferSize(10240);
				socket.setTrafficClass(224);
			} catch (Throwable e) {}

			return true;
		}
		
		return false;
	}

	
	
	
	/**
	 * Needs turn_server and turn_port. Sends an Allocate request with random credentials up to
	 * three times, retrying only on timeout, and stores the mapped address of the first reply of
	 * at least 32 bytes. The socket is not connected here, so a reply from any sender is accepted.
	 */
	public boolean ConnectTURN()
	{
		if (NetworkConnection.turn_server == null || NetworkConnection.turn_port == null)
			return false;

		InetAddress turn_ip = ResolveName(NetworkConnection.turn_server);
		turn_addr = (turn_ip == null)? null : new InetSocketAddress(turn_ip, Integer.parseInt(NetworkConnection.turn_port));
		
		if (turn_addr == null)
			return false;
		
		SetTimeout(2000);
		
		String username = "USER", password = "PASS";
		byte i, buf[] = new byte[256];
		SecureRandom rnd = new SecureRandom();
		// random ASCII digits for the credentials
		for (i = 0; i < 64; i++)
			buf[i] = (byte) (48 + rnd.nextInt(10));
		// Username and password are "USER" and "PASS" plus 12 digits each, taken from positions 0
		// to 11 and 16 to 27, so each is 16 characters.
		username += new String(buf, 0, 12);
		password += new String(buf, 16, 12);
		
		STUNMessage req = new STUNMessage(STUNMessage.AllocateRequest);
		req.AddUsername(username);
		req.AddPassword(password);
		
		for (i = 0; i < 3; i++)
		{
			Write(req.GetBytes(), req.GetLength(), turn_addr);
			int read_bytes = Read(buf);
			if (read_bytes == 0)
				continue;
			if (read_bytes < 32)
				return false;

			STUNMessage resp = new STUNMessage(buf, read_bytes);
			if ((turnmapped_addr = resp.GetMappedAddress()) == null)
				return false;
			
			return true;
		}
		return false;
	}
	
	
	public InetSocketAddress GetTurnMappedAddress()
	{
		return turnmapped_addr;
	}
	
	
	public String GetTurnMappedAddressAddress()
	{
		return turnmapped_addr == null ? "0.0.0.0" : turnmapped_addr.getAddress().getHostAddress();
	}

	
	public String GetTurnMappedAddressPort()
	{
		return turnmapped_addr == null ? "0" : Integer.toString(turnmapped_addr.getPort());
	}


	/**
	 * Returns the STUN-mapped public address, not the socket's bound address, which
	 * GetInterfaceAddress returns.
	 */
	public InetSocketAddress GetLocalAddress()
	{
		return public_addr;
	}
	
	
	public String GetLocalAddressAddress()
	{
		return public_addr == null ? "0.0.0.0" : public_addr.getAddress().getHostAddress();
	}

	
	public String GetLocalAddressPort()
	{
		return public_addr == null ? "0" : Integer.toString(public_addr.getPort());
	}


	public InetSocketAddress GetRemoteAddress()
	{
		// Before any successful Read the address is null, giving the wildcard address with port 0.
		return new InetSocketAddress(received_from_addr, received_from_port);
	}
	
	
	public String GetRemoteAddressAddress()
	{
		if (received_from_addr == null)
			return "0.0.0.0";
		byte[] b = received_from_addr.getAddress();
		// Masking with 255 prints bytes as unsigned, so -64 becomes 192; only the first four bytes
		// are used.
		return (b[0] & 255) + "." + (b[1] & 255) + "." + (b[2] & 255) + "." + (b[3] & 255);
	}

	
	public String GetRemoteAddressPort()
	{
		return Integer.toString(received_from_port);
	}


	public InetSocketAddress GetInterfaceAddress()
	{
		return local_addr;
	}


	public String GetInterfaceAddressAddress()
	{
		return local_addr == null ? "0.0.0.0" : local_addr.getAddress().getHostAddress();
	}

	
	public String GetInterfaceAddressPort()
	{
		return local_addr == null ? "0" : Integer.toString(local_addr.getPort());
	}
	
	
	public void SetSendBufferSize(int S)
	{
		try {
			socket.setSendBufferSize(S);
		} catch (Throwable e) {}
	}

	
	public void SetReceiveBufferSize(int S)
	{
		try {
			socket.setReceiveBufferSize(S);
		} catch (Throwable e) {}
	}

	
	public void Close()
	{
		if (socket != null)
			socket.close();
	}
	
	
	static public boolean IsRFC1918(String Addr)
	{
		String[] s = Addr.split("\\.");
		
		// Anything that is not four dot-separated parts counts as private.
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
