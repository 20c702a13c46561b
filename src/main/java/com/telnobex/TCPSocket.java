/*
 * Wraps one TCP connection and reports every outcome as an int or boolean rather than an
 * exception. The connection is either opened by Open from the host and port given to the
 * constructor or taken over from an already accepted Socket. state is 0 when unusable, 1 when
 * plain streams are ready and 2 after StartSSL. StartSSL runs a client-mode TLS handshake over the
 * open socket and swaps istream and ostream, so later Read and Write calls go through TLS.
 */
package com.telnobex;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TCPSocket {
	String host, port;
	int timeout;
	int state;
	Socket socket = null;
	SSLSocket ssl_socket = null;
	boolean use_ssl = false;
	SSLSocketFactory factory;
	SSLContext sc;
	InputStream  istream;
	OutputStream ostream;
	String common_name;
	ZConnection NetworkConnection;
	
	public TCPSocket(ZConnection NetCon, String Host, String Port)
	{
		NetworkConnection = NetCon;
		host = Host;
		port = Port;
		state = 0;
	}
	
	
	public TCPSocket(ZConnection NetCon, Socket S)
	{
		NetworkConnection = NetCon;
		socket = S;
		use_ssl = false;

		try {
			istream = socket.getInputStream();
			ostream = socket.getOutputStream();
			state = 1;
		} catch (Throwable e) {
			state = 0;
		}
	}
	
	
	public boolean isConnected()
	{
		// state is checked first, so an instance that never opened returns false without reaching
		// socket.
		if (state > 0 && socket.isConnected() == true)
			return true;
		return false;
	}
	
	
	public int Read(byte[] Buffer)
	{
		int i = 0;
		try {
			// read returns -1 at end of stream; a timeout surfaces as an InterruptedIOException
			// and is reported as 0.
			i = istream.read(Buffer);
		} catch (InterruptedIOException e) {
			// timeout
			return i;
		} catch (Throwable e) {
			i = -1;
		}
		return i;
	}

	
	public int Read(byte[] Buffer, int Offset, int MaxLen)
	{
		int i = 0;
		try {
			i = istream.read(Buffer, Offset, MaxLen);
		} catch (InterruptedIOException e) {
			// timeout
			return i;
		} catch (Throwable e) {
			i = -1;
		}
		return i;
	}

	
	public int Write(String Buffer)
	{
		// Encodes with the platform default charset.
		return Write(Buffer.getBytes(), Buffer.getBytes().length);
	}

	
	public int Write(byte[] Buffer, int Len)
	{
		try {
			ostream.write(Buffer, 0, Len);
		} catch (InterruptedIOException e) {
			return 0;
		} catch (Throwable e) {
			// A failed write closes the whole connection, leaving state at 0.
			Close();
			return -1;
		}
		
		return Len;
	}
	
	
	public void SetTimeout(int T)
	{
		timeout = T;
		
		try {
			if (use_ssl == true && ssl_socket != null)
				ssl_socket.setSoTimeout(T);
			else
				socket.setSoTimeout(T);
		} catch (Throwable e) {
		}
	}

	
	public InetSocketAddress GetLocalAddress()
	{
		return (InetSocketAddress) socket.getLocalSocketAddress();
	}
	
	
	public InetSocketAddress GetRemoteAddress()
	{
		return (InetSocketAddress) socket.getRemoteSocketAddress();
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


	public boolean StartSSL(String SSLCommonName)
	{
		common_name = SSLCommonName;
		
		try
		{
			sc = SSLContext.getInstance("TLS");
			// default trust managers validate the server certificate chain
			sc.init(null, null, new SecureRandom());
			factory = sc.getSocketFactory();
			// Needs port from the host and port constructor; the common name is passed as the peer
			// host, and false keeps the plain socket open when ssl_socket closes, so Close closes
			// both.
			ssl_socket = (SSLSocket) factory.createSocket(socket, common_name, Integer.parseInt(port), false);
			ssl_socket.setReuseAddress(true);
			// the certificate must name the host we asked for
			SSLParameters params = ssl_socket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl_socket.setSSLParameters(params);
		}
		catch (Throwable e)
		{
			return false;
		}

		// Client mode has to be chosen before the handshake starts.
		ssl_socket.setUseClientMode(true);
		
		try {
			// On failure the plain streams stay in place and state keeps its earlier value.
			ssl_socket.startHandshake();
		} catch (Throwable e) {
			return false;
		}
		
		try {
			istream = ssl_socket.getInputStream();
			ostream = ssl_socket.getOutputStream();
		} catch (Throwable e) {
			state = 0;
			return false;
		}

		use_ssl = true;
		state = 2;
		
		return true;
	}
	
	
	public boolean Open()
	{
		try {
			// This constructor connects at once and blocks without a connect timeout.
			socket = new Socket(host, Integer.parseInt(port));
			socket.setReuseAddress(true);
			socket.setKeepAlive(true);
		} catch (Throwable e) {
			return false;
		}
		
		try {
			istream = socket.getInputStream();
			ostream = socket.getOutputStream();
		} catch (Throwable e) {
			state = 0;
			return false;
		}
		
		state = 1;
		
		return true;
	}
	
	
	public void Close()
	{
		if (istream != null)
			try {
				istream.close();
			} catch (Throwable e) {}
		if (ostream != null)
			try {
				ostream.close();
			} catch (Throwable e) {}
		if (ssl_socket != null)
			try {
				ssl_socket.close();
			} catch (Throwable e) {}
		if (socket != null)
			try {
				socket.close();
			} catch (Throwable e) {}
		state = 0;
	}
}
