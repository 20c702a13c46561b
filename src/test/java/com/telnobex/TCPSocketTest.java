package com.telnobex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Direct TLS against the stand-in server on port 443, whose certificate names bridano.com, gmail.com, talk.google.com
// and localhost
public class TCPSocketTest
{
	static boolean startsTLS(String Name)
	{
		TCPSocket tcp = new TCPSocket(null, "127.0.0.1", "443");
		assertTrue(tcp.Open());
		boolean ok = tcp.StartSSL(Name);
		// Closed whether TLS started or not, so each call opens its own connection.
		tcp.Close();
		return ok;
	}

	@Test
	public void theCertificateMustNameTheHostAskedFor()
	{
		assertTrue(startsTLS("bridano.com"));
		assertFalse(startsTLS("callbridge.example")); // served with the same certificate, which does not name it
	}
}
