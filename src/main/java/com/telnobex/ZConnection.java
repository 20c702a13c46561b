/*
 * Keeps a connection state flag and byte counters, optionally sends log lines to a fixed syslog
 * endpoint through ZSyslog, passes DNS SRV lookups through to a DNS helper, and measures how
 * reachable a STUN server is and how slow it answers. Start checks for an active network and sets
 * the state that IsOK reports. ProbeSTUN calls Start itself, then sends a burst of binding
 * requests over UDP and matches each reply to its request by transaction ID. ResolvSRV must run
 * before ResolvSRVgetIP and ResolvSRVgetPort, because those getters read the result the DNS object
 * kept from the last lookup.
 */
package com.telnobex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.telnobex.utils.DNS;

public class ZConnection
{
	public static final String SYSLOG_HOST = "203.0.113.10";
	public static final String SYSLOG_PORT = "514";
	public static final int SYSLOG_FACILITY = 16; //local0 16*8=128, local7 23*8=184 
	public static final int SYSLOG_SEVERITY = 7; //debug
	public static final int NUMBER_OF_PROBES = 20;
	
	/**
	 * This field is static, so each constructor overwrites it and the last instance built sets the
	 * tag for every instance.
	 */
	public static String SYSLOG_PROGNAME = ""; 
	
	// public members
	public String stun_server;
	public String stun_port;
	public String turn_server;
	public String turn_port;
	
	// public objects
	public ZSyslog syslog;
	public Context context;
	
	// protected & private members
	int state;
	int bytes_in_total;
	int bytes_in_session;
	int bytes_out_total;
	int bytes_out_session;
	int bytes_in_total_uncompressed;
	int bytes_in_session_uncompressed;
	int bytes_out_total_uncompressed;
	int bytes_out_session_uncompressed;
	DNS dns;
    
    public ConnectivityManager connectionManager;
    
	public ZConnection(Context c, boolean LoggingEnabled)
	{
		dns = new DNS();
		state = 0;
		bytes_in_total = 0;
		bytes_in_session = 0;
		bytes_out_total = 0;
		bytes_out_session = 0;
		bytes_in_total_uncompressed = 0;
		bytes_in_session_uncompressed = 0;
		bytes_out_total_uncompressed = 0;
		bytes_out_session_uncompressed = 0;
		
        // GetVersion gives "version.unknown" if the package lookup throws, so this tag is still
        // built when the package is missing.
        SYSLOG_PROGNAME = "Bridano-Android-" + GetVersion("com.bridano", c);

		context = c;

		// priority value: facility 16 (local0) * 8 + severity 7 (debug)
		if(LoggingEnabled)
			syslog = new ZSyslog(this, SYSLOG_FACILITY * 8 + SYSLOG_SEVERITY, SYSLOG_PROGNAME, SYSLOG_HOST, SYSLOG_PORT);
		
	}
	
	/**
	 * Returns 0 and sets state to 1 only when an active network reports connected; otherwise it
	 * sets state to 0 and returns -1. In both cases the four session counters have already been
	 * reset.
	 */
	public int Start(int ConnID)
	{
		bytes_in_session = 0;
		bytes_out_session = 0;
		bytes_in_session_uncompressed = 0;
		bytes_out_session_uncompressed = 0;

	    // checks for active network connection
	    connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = connectionManager.getActiveNetworkInfo();
	    if(ni != null && ni.isConnected())
	    {
	        // checks for DHCP configuration
	        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	        wifi.getDhcpInfo();
	        state = 1;
	        return 0;
	    }
	    else
	    {
	    	state = 0;
			System.out.println("ZConnection::Start() No active network connection!");
	    	return -1;
	    }
	}
	
	public void Stop()
	{
		state = 0;
	}
	
	/**
	 * Returns the raw state: 1 after a successful Start, and 0 after Stop, after a failed Start,
	 * or before any Start.
	 */
	public int IsOK()
	{
		return state;
	}
	
	public int GetSessionInBytes()
	{
		return bytes_in_session;
	}
	
	public int GetSessionOutBytes()
	{
		return bytes_out_session;
	}
	
	public int GetTotalInBytes()
	{
		return bytes_in_total;
	}
	
	public int GetTotalOutBytes()
	{
		return bytes_out_total;
	}
	
	/**
	 * The result code comes straight from DNS; read the address and port afterwards with the two
	 * getters below.
	 */
	public int ResolvSRV(String HostName)
	{
		return dns.ResolvSRV(HostName);
	}
	
	public String ResolvSRVgetIP()
	{
		return dns.getResultIP();
	}
	
	public String ResolvSRVgetPort()
	{
		return dns.getResultPort();
	}
	
	/**
	 * Returns -1 on null arguments, no network, an unconnected socket or a failing socket option;
	 * 0 when no reply matched; 1 when it fills Results[0] with the percentage answered and
	 * Results[1] with the mean latency in ms, so Results needs at least two slots.
	 */
	public int ProbeSTUN(int ConnID, String STUNAddress, String STUNPort, int[] Results)
	{
		int Level;
		int Latency;
		String[] ping_ids;
		ZTime[] ping_times;
		int i;
		UDPSocket sock;
		
		Level = Latency = 0;
		ping_ids = new String[NUMBER_OF_PROBES];
		ping_times = new ZTime[NUMBER_OF_PROBES];
		
		if(STUNAddress == null || STUNPort == null || Results == null)
			return -1;
		
		if(this.Start(ConnID) != 0)
			return -1;
		
		sock = new UDPSocket(this, STUNAddress, STUNPort);
		if(!sock.isConnected())
			return -1;
		
		try
		{
			// set timeouts and buffer sizes
			sock.socket.setReuseAddress(true);
			sock.socket.setSendBufferSize(96);
			sock.socket.setReceiveBufferSize(2048);
			sock.socket.setTrafficClass(0xe0);
		}
		catch(Throwable e)
		{
			sock.Close();
			return -1;
		}
		
		// All requests go out back to back before any read, so each ping_times entry holds its own
		// send time.
		for(i=0; i<NUMBER_OF_PROBES; i++)
		{
			STUNMessage req = new STUNMessage(STUNMessage.BindingRequest);
			ping_times[i] = new ZTime();
			ping_ids[i] = req.GetID();
			sock.Write(req.GetBytes(), req.GetLength());		
		}

		sock.SetTimeout(3000);
		
		int n, j, success_cnt;
		byte[] buf;
		
		success_cnt = 0;
		buf = new byte[256];
		
		for(i=0; i<NUMBER_OF_PROBES; i++)
		{
			n = sock.Read(buf);

			// A read that returns 0 ends the receive loop, so no further replies are awaited.
			if(n == 0)
				break;
			
			// Datagrams shorter than the 20-byte STUN header are skipped and not counted.
			if(n >= 20)
			{
				STUNMessage resp = new STUNMessage(buf, n);
				String srv_id = resp.GetID();
		
				ZTime at_now = new ZTime();
				for(j=0; j<NUMBER_OF_PROBES; j++)
				{
					// A reply is matched against every sent ID, so a repeated reply for the same
					// ID is counted again.
					if(ping_ids[j].equals(srv_id))
					{
						// ZTime ticks are microseconds, so dividing the difference by 1000 gives
						// whole milliseconds; for example 34500 µs becomes 34 ms.
						int ms = (int)((at_now.GetTimestamp() - ping_times[j].GetTimestamp()) / 1000);
						Latency += ms;
						success_cnt++;
					}
				}
			}
		}

		sock.Close();
		if(success_cnt < 1)
			return 0;
				
		// Example: 15 of 20 replies with 450 ms latency in total gives Level 15*100/20 = 75 and
		// Latency 450/15 = 30.
		Level = (success_cnt*100) / NUMBER_OF_PROBES;
		Latency = Latency / success_cnt;
		Results[0] = Level;
		Results[1] = Latency;
		return 1;
		
	}
	
    public void SetStun(String server, String port)
    {
    	stun_server = server;
    	stun_port = port;
    	System.out.println("SetStun() host = " + stun_server + ", port = " + stun_port);
    }
	
    public void SetTurn(String server, String port)
    {
    	turn_server = server;
    	turn_port = port;
    	System.out.println("SetTurn() host = " + turn_server + ", port = " + turn_port);
    }
    
    /**
     * Any failure in the package lookup is swallowed and the default string is returned.
     */
    public static String GetVersion(String PkgName, Context context)
    {
        String s = "version.unknown";
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo pinfo = manager.getPackageInfo(PkgName, 0);
            s = pinfo.versionName;
        }
        catch(Throwable e)
        {
        }
        return s;
    }
}
