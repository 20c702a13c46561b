/*
 * Listens for TCP connections on one interface and port and hands each to a TCPServerCallback.
 * Bind must succeed before StartListener. The accept loop in Main keeps only the newest client,
 * closing the one before, and starts a reader thread for each connection that wraps it in a
 * TCPSocket and reports data, read timeouts and the final read result to the callback. Terminate
 * closes the listener and current client, sets terminate and waits.
 */
package com.telnobex;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPServerSocket extends ZThread {
	boolean terminate = false;
	TCPServerCallback callback = null;
	ServerSocket socket = null;
	Socket Client = null;
	InetSocketAddress local_addr = null;
	ZConnection NetworkConnection;
	String port, iface;
	int timeout;
	int state;
	
	
	public TCPServerSocket(ZConnection NetCon, String Iface, String Port)
	{
		super(5, "TCPServerSocket:" + Iface + ":" + Port);
		NetworkConnection = NetCon;
		port = Port;
		iface = Iface;
		state = 0;
		
		try {
			socket = new ServerSocket();
		} catch (Throwable e) {
		}
	}
	
	public boolean Bind()
	{
		try {
			// An unresolvable iface gives a null address, which InetSocketAddress treats as the
			// wildcard address; a bad port throws and Bind returns false.
			local_addr = new InetSocketAddress(ResolveName(iface), Integer.parseInt(port));
			if (local_addr == null)
				return false;
			// Address reuse has to be set before bind to take effect.
			socket.setReuseAddress(true);
			socket.bind(local_addr);
			// The 3-second accept timeout lets Main wake up and recheck terminate.
			socket.setSoTimeout(3000);
		} catch (Throwable e) {
			return false;
		}

		state = 1;
		return true;
	}

	
	public void StartListener(TCPServerCallback Callback)
	{
		callback = Callback;
		Resume();
	}
	
	
	public void Main()
	{
		Socket client = null;
		
		while (terminate == false)
		{
			try {
				client = socket.accept();
			} catch (InterruptedIOException e) {
				continue;
			} catch (Throwable e) {
				// Any other failure, such as the listener being closed by Close or Terminate, ends
				// the loop.
				break;
			}
			
			// only one client at a time: drop the previous one
			if (Client != null)
				try {
					Client.close();
				} catch (Throwable e) {
				}
			
			Client = client;
			final Socket mine = client; // this reader's own client, whatever connects next

			callback.onTCPIncomingConnection(Client);
			
			new Thread() {
			    public void run() {
			    	TCPSocket tcp = new TCPSocket(NetworkConnection, mine);
			    	byte buf[] = new byte[8192];
			    	int len;

					tcp.SetTimeout(5000);
			    	for ( ; ; ) {
			    		len = tcp.Read(buf);
			    		// Read yields -1 on error or end of stream, 0 on the 5-second timeout,
			    		// otherwise a byte count.
			    		if (len < 0)
			    			break;
			    		if (len > 0)
			    			callback.onTCPRead(mine, buf, len);
			    		if (len == 0)
			    			callback.onTCPReadTimeout();
			    	}
					callback.onTCPReadError(mine, len);
					tcp.Close();
			    }
			}.start();
		}
		
		terminate = true;
		
		if (socket != null)
		{
			try {
				socket.close();
			} catch (Throwable e) {
			}
		}
	}
	
	
	public void Terminate()
	{
		Close();
		if (Client != null)
			try {
				Client.close();
			} catch (Throwable e) {
			}
		terminate = true;
		WaitForTermination();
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
	
	
	public void Close()
	{
		if (socket != null)
		{
			try {
				socket.close();
			} catch (Throwable e) {
			}
		}
	}
}
