/*
 * Sends a client stream over a loopback socket pair and reads it with a FastXmlReader over a
 * UTF8Reader. The results show that read returns a positive value for each complete element, 0
 * when the 300 ms timeout passes without one, and a negative value at the stream end. A stanza cut
 * in the middle of a UTF-8 character must be joined again across reads.
 */
package com.telnobex.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnobex.FastXml;
import com.telnobex.TCPSocket;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class FastXmlReaderTest
{
	@Test
	public void cutsTheStreamIntoStanzasAsXMPPConnectionReadsThem() throws Exception
	{
		InetAddress lo = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free port; the test connects to it and then accepts the
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, lo);
		     Socket peer = new Socket(lo, server.getLocalPort());
		     Socket accepted = server.accept())
		{
			TCPSocket tcp = new TCPSocket(null, accepted);
			tcp.SetTimeout(300);
			FastXmlReader reader = new FastXmlReader(new UTF8Reader(tcp));
			FastXml xml = new FastXml();
			OutputStream out = peer.getOutputStream();

			// the stream header and two stanzas in one read
			out.write(("<?xml version='1.0'?><stream:stream xmlns='jabber:client' id='s1'>"
					+ "<stream:features><mechanisms><mechanism>PLAIN</mechanism></mechanisms></stream:features>"
					+ "<presence from='a@x'/>").getBytes(UTF_8));
			// The first element returned is the stream header itself, even though it is not
			// closed.
			assertTrue(reader.read(xml) > 0);
			assertEquals("stream", xml.name());
			assertTrue(reader.read(xml) > 0);
			assertEquals("PLAIN", xml.child("mechanisms").child("mechanism").text());
			assertTrue(reader.read(xml) > 0);
			assertEquals("a@x", xml.attr("from"));

			// nothing buffered: the timeout returns 0
			assertEquals(0, reader.read(xml));

			// one stanza over two reads, cut inside the two bytes of 'é'
			byte[] message = "<message><body>café</body></message>".getBytes(UTF_8);
			// "<message><body>caf" is 18 ASCII bytes, so cut 19 sends the first of the two bytes
			// of é.
			int cut = "<message><body>caf".length() + 1;
			out.write(message, 0, cut);
			out.flush();
			// Half a stanza gives 0 and the bytes already read are kept for the next read.
			assertEquals(0, reader.read(xml));
			out.write(message, cut, message.length - cut);
			assertTrue(reader.read(xml) > 0);
			assertEquals("café", xml.child("body").text(false));

			// the end of the stream
			out.write("</stream:stream>".getBytes(UTF_8));
			// The closing stream tag ends reading with a negative result.
			assertTrue(reader.read(xml) < 0);
		}
	}
}
