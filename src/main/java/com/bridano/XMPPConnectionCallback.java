/*
 * Events that XMPPConnection reports to its owner: connection and auth progress, roster items
 * between begin and end calls, presence, messages, vCards and iq payloads for file transfer and
 * sessions.
 */
package com.bridano;

import com.telnobex.FastXml;

public interface XMPPConnectionCallback {

	public String	getRosterItem(String Jid);
	public void		onXMPPAuthFailed(String selected_mechanism);
	public void		onXMPPAuthorized(String selected_mechanism);
	public void		onXMPPCannotOpen(String Host, String Port);
	public void		onXMPPCannotStartSSL();
	public void		onXMPPConnectionEstablished();
	public void		onXMPPConnectionReadError(int error);
	public void		onXMPPMalformedXML(String xml);
	public void		onXMPPNewStream();
	public void		onXMPPPresence(FastXml xml);
	public void		onXMPPPresenceBegin();
	public void		onXMPPPresenceEnd(int counter);
	public void		onXMPPReady();
	public void		onXMPPRosterBegin(String iq_type);
	public void		onXMPPRosterEnd(String iq_type, int counter);
	/**
	 * item is the roster's item element; iq_type is "set" for a server push.
	 */
	public void		onXMPPRosterItem(FastXml item, String iq_type);
	public void		onXMPPStreamError(String xml);
	public void		onXMPPWrongSettings();
	public void		onXMPPMessage(FastXml root);
	public void		onXMPPvCard(FastXml root);
	public void		onXMPPGTalk2VoIP(FastXml root);
	/**
	 * root is the si child element, not the whole iq; the IBB methods likewise receive their open,
	 * close or data child.
	 */
	public void		onXMPPSessionInitiation(FastXml root, String from, String to, String type, String id);
	public void		onXMPPOpenIBB(FastXml root, String from, String to, String type, String id);
	public void		onXMPPCloseIBB(FastXml root, String from, String to, String type, String id);
	public void		onXMPPDataIBB(FastXml root, String from, String to, String type, String id);
	public void 	onXMPPJingleSession(FastXml xml, String iq_from, String iq_to, String iq_type, String iq_id);
}
