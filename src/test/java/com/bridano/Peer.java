package com.bridano;

import com.telnobex.FastXml;
import com.telnobex.TCPSocket;
import com.telnobex.utils.Base64;
import com.telnobex.utils.FastXmlReader;
import com.telnobex.utils.UTF8Reader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

// The other person: a second stubs/ account on the XMPP server, driven by the test
public class Peer
{
	public final String jid;
	TCPSocket tcp;
	FastXmlReader reader;
	List<FastXml> received = new ArrayList<>();

	public Peer(String User) throws Exception
	{
		// The resource is fixed, so two Peers for the same user would share a full JID.
		jid = User + "@localhost/peer";
		tcp = new TCPSocket(null, new Socket("127.0.0.1", 5222));
		// The short read timeout lets await return to its deadline check while no data comes.
		tcp.SetTimeout(100);
		reader = new FastXmlReader(new UTF8Reader(tcp));
		String stream = "<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
		send(stream);
		await(x -> x.name().equals("features"), 5000);
		// SASL PLAIN with an empty authorization id and the user name as the password: "bob" sends
		// base64 of "\0bob\0bob".
		send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + Base64.encodeString("\0" + User + "\0" + User) + "</auth>");
		await(x -> x.name().equals("success"), 5000);
		// XMPP restarts the stream after a successful authentication.
		send(stream);
		await(x -> x.name().equals("features"), 5000);
		send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource></bind></iq>");
		await(x -> x.attr("id").equals("bind"), 5000);
		// Login replies are dropped, so later awaits see only what arrives afterwards.
		received.clear();
	}

	public void send(String Xml)
	{
		tcp.Write(Xml);
	}

	// the first stanza, received or arriving within Millis, that matches; it is taken from the list
	public FastXml await(Predicate<FastXml> Match, long Millis)
	{
		long end = System.currentTimeMillis() + Millis;
		while (true) {
			for (FastXml x : received)
				if (Match.test(x)) {
					// Returning straight after the removal keeps the for-each loop from going on
					// over a changed list.
					received.remove(x);
					return x;
				}
			// Stanzas already received are matched before the deadline check, so even Millis 0
			// finds them.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no matching stanza; received: " + received);
			FastXml x = new FastXml();
			if (reader.read(x) > 0)
				received.add(x);
		}
	}

	// the next stanza within Millis, or null
	public FastXml next(long Millis)
	{
		try {
			return await(x -> true, Millis);
		} catch (AssertionError e) {
			return null;
		}
	}

	// the account's roster as the server keeps it
	public String roster()
	{
		send("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq>");
		return await(x -> x.attr("id").equals("roster"), 5000).toString();
	}

	public void close()
	{
		send("</stream:stream>");
		tcp.Close();
	}
}
