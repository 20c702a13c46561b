/*
 * Sends text lines as UDP datagrams to one syslog host and port. StartLogging must open the socket
 * first; until then, or after StopLogging, Write only prints the line with an [OFFLINE] prefix. A
 * single packet object is reused for every message, and the ZMutex keeps concurrent writers from
 * overwriting its fields while it is being sent.
 */
package com.telnobex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ZSyslog
{
	ZMutex semaphore = new ZMutex();
	ZConnection connection;
	InetAddress r_addr;
	int r_port;
	int facility;
	String prog;
	DatagramSocket socket;
	DatagramPacket datagram;
	
	public ZSyslog(ZConnection NetCon, int Facility, String Prog, String Address, String Port)
	{
		facility = Facility;
		prog = Prog;
		// A non-numeric port throws NumberFormatException out of the constructor.
		r_port = Integer.parseInt(Port);
        try
        {
        	// If the lookup fails, r_addr stays null and the failure is only printed.
        	r_addr = InetAddress.getByName(Address);
        }
        catch(Throwable e)
        {
        	System.out.println("ZSyslog() getByName(Address) " + e.getMessage());
        }
        // Write replaces this packet's data, length, address and port before each send.
        datagram = new DatagramPacket(new byte[1], 1);
	}
	
	/**
	 * Only call this while a socket is open; it dereferences socket directly.
	 */
	public void StopLogging()
	{
        socket.close();
        socket = null;
	}

	public void StartLogging(ZConnection Netcon)
	{
		if(socket != null)
			StopLogging();
    
		connection = Netcon;
        try
        {
        	socket = new DatagramSocket();
        	System.out.println("ZSyslog::StartLogging() started.");
        }
        catch (Throwable e)
        {
        	System.out.println("ZSyslog::StartLogging() " + e.getMessage());
        }
	}
	
	public void Write(String Text)
	{
		if(socket == null)
		{
			System.out.println("[OFFLINE] " + Text);
			return;
		}
		
		System.out.println(Text);
		
		semaphore.Wait();

		// The value in angle brackets is the priority passed in as Facility; from ZConnection it
		// is 16*8+7 = 135, giving a line like "<135> [prog] text".
		String temp = "<" + facility + "> [" + prog + "] " + Text;
		datagram.setData(temp.getBytes());
		// The length is the encoded byte count in the platform default charset, not the character
		// count.
		datagram.setLength(temp.getBytes().length);
		datagram.setAddress(r_addr);
		datagram.setPort(r_port);

		try
		{
			socket.send(datagram);
		}
		catch(IOException e)
		{
			System.out.println("ZSyslog::Write() " + e.getMessage());
		}
		
		semaphore.Signal();
	}
}
