package com.telnobex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FastXmlTest
{
	// an occupant's presence as the roster reads it: its children scanned for the avatar hash, then the MUC item looked up
	@Test
	public void aChildLookedUpByNamespaceIsFoundAfterTheChildrenWereScanned()
	{
		FastXml presence = new FastXml("<presence from='tea@conference.localhost/Carol'><x xmlns='http://jabber.org/protocol/muc#user'>"
				+ "<item affiliation='none' role='participant'/></x><x xmlns='vcard-temp:x:update'><photo/></x><c xmlns='caps'/></presence>");
		FastXml child = new FastXml();
		// Drains the children, so the lookups below start from a scanned element.
		while (presence.nextChild(child))
			;
		// The namespace given is a prefix of muc#user, and the test expects it to match.
		assertEquals("participant", presence.child("x", "http://jabber.org/protocol/muc").child("item").attr("role"));
		// Looked up twice: a lookup must not use up the child.
		assertEquals("participant", presence.child("x", "http://jabber.org/protocol/muc").child("item").attr("role"));
	}
}
