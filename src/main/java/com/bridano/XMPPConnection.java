/*
 * Runs an XMPP client session on its own thread. Main loads the settings, finds the server by an
 * SRV lookup when no host is set, and opens the socket, with optional SSL. It then reads stanzas
 * into onStanza until a read fails, and reconnects after a doubling delay capped at 30 s. onStanza
 * moves state through CONNECTED, AUTH_SENT, AUTHORIZED, BOUND and ROSTER_LOADED while sending SASL
 * PLAIN auth, a stream restart, bind, session and a roster request. Incoming stanzas mostly go on
 * to the callback that Start sets, which every handler uses without a null check; outgoing stanzas
 * are built as strings and sent through Write.
 */
package com.bridano;

import com.telnobex.FastXml;
import com.telnobex.TCPSocket;
import com.telnobex.ZConnection;
import com.telnobex.ZThread;
import com.telnobex.ZTime;
import com.telnobex.utils.Base64;
import com.telnobex.utils.FastXmlReader;
import com.telnobex.utils.UTF8Reader;
import com.bridano.utils.SimpleSHA1;

import java.util.Hashtable;

public class XMPPConnection extends ZThread {
	ZConnection	NetworkConnection;
	TCPSocket	tcp;
	/**
	 * Set to username@realm/resource when binding is requested, then replaced by the jid the
	 * server returns in the bind result.
	 */
	String		my_full_jid;

	String		presence_status = "Available";
	/**
	 * Used as an element name in SendPresence, so "show" gives <show/>; presence_ext is appended
	 * after it unchanged.
	 */
	String		presence_type = "show";
	String		presence_priority = "0";
	String		presence_ext = "<c xmlns='http://jabber.org/protocol/caps' ext='sidebar voice-v1' node='http://www.google.com/xmpp/client/caps' ver='1.0.0.86'/>";

    XMPPConnectionCallback callback = null;	

	
	/**
	 * Holds the first offered mechanism that onMechanism accepts, and only "PLAIN" is accepted.
	 */
	String			selected_mechanism;
	public int		retry_counter;
	/**
	 * Doubled at the top of every connect pass before use, so after a reset the waits run 2000,
	 * 4000, 8000, 16000, then 30000 ms.
	 */
	public int		retry_sleep = 1000;
    public static final int MIN_CONNECTION_RETRY_INTERVAL = 1000;
    public static final int MAX_CONNECTION_RETRY_INTERVAL = 30000;
    	
	/**
	 * Starts at construction time, so the first keep-alive is due one keepalive_interval after the
	 * object is created.
	 */
	ZTime		last_keepalive_sent = new ZTime();

    Preferences prefs = null;

    /**
     * Maps an avatar hash to the time its vCard was last requested, so onPresence asks again for
     * the same hash only after 60000000 timestamp units.
     */
    public Hashtable<String, ZTime>	pending_avatars = new Hashtable<String, ZTime>();    
    /**
     * Maps an outgoing iq id to the handler for its result or error; onIQ calls a handler once and
     * then removes it.
     */
    public Hashtable<String, IQResultCallback>	results = new Hashtable<String, IQResultCallback>();

// ########################
    public static final int	INIT = 0;
    public static final int	NO_SETTINGS = 1;
    public static final int	UNCONNECTED = 2;
    public static final int	CONNECTED = 3;
    public static final int	AUTH_SENT = 4;
    public static final int	AUTHORIZED = 5;
    public static final int	BOUND = 6;
    public static final int	ROSTER_LOADED = 7;    
    public static final int STREAM_ERROR = 998;
    /**
     * Must stay the largest state: both loops in Main run while state < TERMINATED, so
     * STREAM_ERROR (998) keeps them running.
     */
    public static final int	TERMINATED = 999;

    /**
     * Sent as feature vars, in this order, in disco#info replies.
     */
    public static final String[] XMPP_CAPABILITIES = {
    	"jabber:iq:version",
    	"http://jabber.org/protocol/si",
    	"http://jabber.org/protocol/si/profile/file-transfer",
    	"http://jabber.org/protocol/ibb",
    	"http://jabber.org/protocol/chatstates"
    };
    
    public int	state = INIT;
    
    /**
     * Next id for iq stanzas built here; each sender uses it and then increments it.
     */
    int iq_seq = 100001;
    public static final String TELNOBEX_SERVICE = "service@gateway.example/Gateway";

// ########################

    public XMPPConnection(ZConnection NetCon) {
        super(Thread.NORM_PRIORITY, "XMPP");
        NetworkConnection = NetCon;
        // Write returns 0 until Main opens a socket.
        tcp = null;
        prefs = new Preferences(NetCon);
    }    

	// ************  Stubs **************

    public void onJingleSession(FastXml XML, String iq_from, String iq_to, String iq_type, String iq_id) {
    	callback.onXMPPJingleSession(XML, iq_from, iq_to, iq_type, iq_id);
    }
    
    public void onConnectionEstablished() { 
    	// Sent before Main sets CONNECTED, so the server's features reply is read while state is
    	// CONNECTED.
    	String	stanza = "<stream:stream to='" + prefs.realm + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
    	Write(stanza);
    	callback.onXMPPConnectionEstablished();
    }
    
    public void onConnectionReadError(int Error) { 
    	callback.onXMPPConnectionReadError(Error);
    };
    
    public void onMalformedXML(String BUF) {
    	callback.onXMPPMalformedXML(BUF);
    }
    
    public void onStreamError(FastXml XML) { 
    	callback.onXMPPStreamError(XML.toString());
    };
        
    public void onAuthFailed() {
    	callback.onXMPPAuthFailed(selected_mechanism);
    }
    
    public void onAuthorized() { 
    	callback.onXMPPAuthorized(selected_mechanism);
    	// Once a new account authenticates, its stored type is changed, so later connections skip
    	// the registration request.
    	if (prefs.type == Bridano.account_type_new) {
    		prefs.SaveType(Bridano.account_type_bridano);
    	}
    };
    
    public void onNewStream() {
    	callback.onXMPPNewStream();
	}

    public boolean onMechanism(String mechanism) {
    	// While the account is new, an in-band registration set goes out ahead of the auth stanza.
    	if (prefs.type == Bridano.account_type_new) {
    		String		query;
    		query = "><query xmlns='jabber:iq:register'><username>"+FastXml.xmlEscape(prefs.username) +"</username><password>" + FastXml.xmlEscape(prefs.password) + "</password></query>";
    		SendSetIQ(query);
    	}
    	if (mechanism.equals("PLAIN")) {
    		// The SASL PLAIN payload is NUL, username, NUL, password; for user "a" and password
    		// "b" the bytes 0,'a',0,'b' are Base64-encoded.
    		String			base64 = new String();
    		base64 += '\0';
    		base64 += prefs.username;
    		base64 += '\0';
    		base64 += prefs.password;
    		String			bind_encoded = Base64.encodeBytes(base64.getBytes());
    		String			stanza = "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"+bind_encoded+"</auth>";
    		Write(stanza);
    		// AUTH_SENT lets onStanza match the server's success or failure reply.
    		state = AUTH_SENT;
    		return true;
    	}
    	return false;
    };
    
    public void onRoster(FastXml XML, String iq_type, String iq_id) {
    	ZTime			curtime = new ZTime();
    	int count = 0;
    	FastXml child = new FastXml();
    	
    	// Only item children are counted and reported between the begin and end calls; other
    	// children are skipped.
    	callback.onXMPPRosterBegin(iq_type);

    	while (XML.nextChild(child)) {
    		if (child.name().equals("item")) {
    			String	jid = child.attr("jid");
    			String	name = child.attr("name");
    			String	subscription = child.attr("subscription");

    			callback.onXMPPRosterItem(child, iq_type);    			
    			count++;
    		} else
    			continue;
    	}
    	callback.onXMPPRosterEnd(iq_type, count);    	
    	// A roster push from the server, of type set, is acknowledged with an empty result.
    	if (iq_type.equals("set")) {
    		SendResultIQTo(prefs.realm, iq_id);
    	}

    	// new roster requested -> re-send presence
    	if (state == BOUND) {
    		SendPresence();
    	}
        // Presence is sent only for the first roster after binding, since every later push finds
        // the state already ROSTER_LOADED.
        state = ROSTER_LOADED;
    };

    public void onIQ(FastXml XML) {
        String		iq_type;
        String		iq_id;
        String		iq_from;
        String		iq_to;

        iq_type = XML.attr("type");
        iq_id = XML.attr("id");
        iq_from = XML.attr("from");
        iq_to = XML.attr("to");

        // A result or error whose id has a registered handler goes only to that handler; anything
        // else is dispatched on the first child's name and xmlns.
        if (iq_type.equals("result") || iq_type.equals("error")) {
        	if (results.containsKey(iq_id)) {
        		IQResultCallback cb = results.get(iq_id); 
        		cb.IQResult(XML, iq_from, iq_to, iq_id, iq_type);
        		results.remove(iq_id);
        		return;
        	}
        }

        FastXml child = new FastXml();
        
        // An iq with no child element gets no handling and no reply.
        if (!XML.nextChild(child))
        	return;

        String	child_name = child.name();
        String	child_xmlns = child.attr("xmlns");

        if (child_name.equals("query")) {
    		if (child_xmlns.equals("jabber:iq:roster")) {
    			onRoster(child, iq_type, iq_id);
    			return;
    		} else

    		if (child_xmlns.equals("jabber:iq:version") && iq_type.equals("get")) {
    			String vstr = Device.GetVersion(NetworkConnection.context);
    			SendResultIQTo(FastXml.xmlEscape(iq_from), iq_id, "<query xmlns='jabber:iq:version'><name>Bridano</name><version>"+vstr+"</version><os>Android</os></query>");
    			return;
    		} else

    		if (child_xmlns.equals("http://jabber.org/protocol/disco#info") && iq_type.equals("get")) {
    			String my_caps = "";
    			
    			// Builds one element per capability, for example <feature
    			// var='jabber:iq:version'/>.
    			for (int i = 0; i < XMPP_CAPABILITIES.length; i++) {
    				my_caps += "<feature var='"+XMPP_CAPABILITIES[i]+"'/>";
    			}

    			SendResultIQTo(FastXml.xmlEscape(iq_from), iq_id, "<query xmlns='http://jabber.org/protocol/disco#info'>" + my_caps + "</query>");
    			return;
    		} else
    		
    		return;
        } else
        
        if (child_name.equals("vCard")) {
        	callback.onXMPPvCard(XML);
        	String type = child.child("PHOTO").child("TYPE").text();
        	String photo = child.child("PHOTO").child("BINVAL").text();
        	byte[] bin;
        	try {
        		// If the photo can't be decoded, nothing is stored.
        		bin = Base64.decode(photo);
        	} catch (Throwable e) {
        		return;
        	}
        	// The image is stored under the hex SHA-1 of its bytes, along with a 48x48 copy under
        	// the same name plus "-thumb", which is the name onPresence checks.
        	String	sha1 = SimpleSHA1.SHA1(bin);
        	Avatar.Save(NetworkConnection.context, sha1, bin, bin.length);
        	Avatar.SaveResized(NetworkConnection.context, sha1 + "-thumb", bin, bin.length, 48, 48, 1);
        } else

        if (child_name.equals("session") && child_xmlns.equals("http://www.google.com/session")) {
        	onJingleSession(child, iq_from, iq_to, iq_type, iq_id);
        } else
        
        if (child_name.equals("bind")) {
        	// The jid the server assigned replaces the one guessed when bind was sent, and then
        	// the ready callback fires.
        	my_full_jid = child.child("jid").text();
            onReady();
        } else
        	
        if (child_name.equals("telnobex")) {
        	callback.onXMPPGTalk2VoIP(XML);
        } else

        if (child_name.equals("si")) {
        	callback.onXMPPSessionInitiation(child, iq_from, iq_to, iq_type, iq_id);
        } else

        if (child_name.equals("open") && child_xmlns.equals("http://jabber.org/protocol/ibb")) {
        	callback.onXMPPOpenIBB(child, iq_from, iq_to, iq_type, iq_id);
        } else
            	
        if (child_name.equals("close") && child_xmlns.equals("http://jabber.org/protocol/ibb")) {        	
        	callback.onXMPPCloseIBB(child, iq_from, iq_to, iq_type, iq_id);
        } else
            	
        if (child_name.equals("data") && child_xmlns.equals("http://jabber.org/protocol/ibb")) {        	
        	callback.onXMPPDataIBB(child, iq_from, iq_to, iq_type, iq_id);
        }
    };

    public void onMessage(FastXml XML) {
    	callback.onXMPPMessage(XML);
    };

    public void onReady() {
        callback.onXMPPReady();
    }
    
    public void onPresence(FastXml XML) {
    	String		from  = XML.attr("from");
    	String		to    = XML.attr("to");
    	String		type  = XML.attr("type");

    	if (from == null)
    		from = "";

    	// Every presence goes to the callback, including unsubscribed ones; only the avatar check
    	// below is skipped for those.
    	callback.onXMPPPresence(XML);

		if (type.equals("unsubscribed")) {
			return;
		}
    	
    	String 		avatar = "";
    	FastXml cld = new FastXml();

    	// Reads the photo hash from the first vcard-temp:x:update child; an empty hash means no
    	// avatar is advertised.
    	while (XML.nextChild(cld)) {
    		if (cld.attr("xmlns").equals("vcard-temp:x:update")) {
    			avatar = cld.child("photo").text();
    			break;
    		}
    	}
    	
    	if (avatar.length() > 0) {
    		// A vCard is requested only when no thumbnail is stored and this hash has no request
    		// newer than 60000000 timestamp units.
    		if (!Avatar.Exists(NetworkConnection.context, avatar+"-thumb")) {
    			boolean must_request = false;

    			ZTime curtime = new ZTime();
    			ZTime v = pending_avatars.get(avatar);
    			if (v != null) {
    				if (curtime.GetTimestamp() - v.GetTimestamp() > 60000000)
    					must_request = true;
    			} else
    				must_request = true;

    			if (must_request) {
    				SendGetIQTo("<vCard xmlns='vcard-temp'/>", FastXml.xmlEscape(RosterItem.GetJID(from))); // vcard-temp is the account's, at its bare JID
    				pending_avatars.put(avatar, curtime);
    			}	
    		}
    	}
    }
    
    public void onStanza(FastXml XML) {
        String name = XML.name();

        // Offered mechanisms are tried in the server's order; the first one onMechanism accepts
        // ends the search.
        if (name.equals("features") && (state == CONNECTED)) {
            FastXml	mechanisms = XML.child("mechanisms");
            if (mechanisms != null) {
            	FastXml	child = new FastXml();
            	while (mechanisms.nextChild(child)) {
        			if (child.name().equals("mechanism")) {
        				String mechanism = child.text();
        				if (onMechanism(mechanism)) {
        					selected_mechanism = mechanism;
        					return;
        				}
        			} else
        				continue;
            	}
            }
            // With no usable mechanism, the socket is closed and the state falls back to
            // UNCONNECTED.
            tcp.Close();
            state = UNCONNECTED;
            return;
        } else

        if (name.equals("stream") && (state == AUTHORIZED)) {
        	onNewStream();
        } else

        if (name.equals("features") && (state == AUTHORIZED)) {
        	// Bind, session and the roster request are sent back to back without waiting for
        	// replies; the roster reply then arrives while the state is BOUND.
        	String	bind_stanza = "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>"+prefs.resource+"</resource></bind>";
        	SendSetIQ(bind_stanza);
        	String session_stanza = "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
        	SendSetIQTo(session_stanza, prefs.realm);
        	my_full_jid = prefs.username + "@" + prefs.realm + "/" + prefs.resource;
        	state = BOUND;
        	// request the roster
        	SendGetIQ("<query xmlns='jabber:iq:roster'/>");
        } else

        if (name.equals("failure") && (state == AUTH_SENT)) {
        	// On auth failure the callback fires, then a 2 s pause, which MySleep cuts short on
        	// termination, before the socket closes.
        	state = UNCONNECTED;
        	onAuthFailed();
        	MySleep(2000);
        	tcp.Close();
        } else

        if (name.equals("success") && (state == AUTH_SENT)) {
        	// After SASL success the stream is restarted, and the backoff is reset so the next
        	// reconnect starts from the shortest wait.
        	String	stanza = "<stream:stream to='" + prefs.realm + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' xml:lang='Default' version='1.0'>";
        	Write(stanza);
        	state = AUTHORIZED;
        	retry_counter = 0;
        	retry_sleep = MIN_CONNECTION_RETRY_INTERVAL;
        	onAuthorized();
    	} else

        if (name.equals("error")) {
        	// An error element is passed on, but the read loop keeps running, since STREAM_ERROR
        	// is below TERMINATED.
        	state = STREAM_ERROR;
        	onStreamError(XML);
    	} else

        if (name.equals("iq")) {
        	onIQ(XML);
        } else

        if (name.equals("presence")) {
    	    onPresence(XML);
    	} else
    	
        if (name.equals("message")) {
        	onMessage(XML);
        }
    }
    
	@Override
	public void Terminate() {
		// Setting TERMINATED first makes Main's loops and any MySleep exit, and only after that is
		// the socket closed.
		state = TERMINATED;
		WaitForTermination();
		if (tcp != null)
			tcp.Close();
	}    
	
	@Override
	public void Main() {
		state = UNCONNECTED;
		retry_counter = 0;
		retry_sleep = MIN_CONNECTION_RETRY_INTERVAL;
		
		while (state < TERMINATED && !terminate) {
			tcp = null;
			retry_sleep *= 2;
			if (retry_sleep > MAX_CONNECTION_RETRY_INTERVAL)
				retry_sleep = MAX_CONNECTION_RETRY_INTERVAL;				

			// Preferences are reloaded on every pass, so changed settings take effect on the next
			// reconnect.
			prefs = new Preferences(NetworkConnection);
			prefs.LoadPreferences();
			if (prefs.username.equals("") || prefs.realm.equals("") || prefs.password.equals("")) {
				state = NO_SETTINGS;
				callback.onXMPPWrongSettings();
				MySleep(retry_sleep);
				retry_counter++;
				continue;
			}
			if (prefs.host.equals("")) {
				// For realm "example.org" this looks up "_xmpp-client._tcp.example.org"; a return
				// of 0 means the lookup succeeded, and the port is taken from it only when none is
				// configured.
				String	r = "_xmpp-client._tcp." + prefs.realm;
				int		rc = NetworkConnection.ResolvSRV(r);
				if (rc == 0) {
					prefs.host = NetworkConnection.ResolvSRVgetIP();
					if (prefs.port.equals("")) {
						prefs.port = NetworkConnection.ResolvSRVgetPort();
					}
				}
			}
			tcp = new TCPSocket(NetworkConnection, prefs.host, prefs.port);
			if (!tcp.Open()) {
				// If Terminate ran while the socket was opening, the loop is left instead of
				// retried.
				if (state != TERMINATED) {
					state = UNCONNECTED;
					callback.onXMPPCannotOpen(prefs.host, prefs.port);
					MySleep(retry_sleep);
					retry_counter++;
					continue;
				} else
					break;
			}

			// ==== from here we have a valid connection
			
			if (prefs.use_ssl) {
				if (!tcp.StartSSL(prefs.realm)) {
					if (state != TERMINATED) {
						state = UNCONNECTED;
						// The SSL failure is reported only once retry_counter exceeds 2; earlier
						// failures retry silently.
						if (retry_counter > 2) {
							callback.onXMPPCannotStartSSL();
						}
						MySleep(retry_sleep);
						retry_counter++;
						continue;
					} else
						break;
				}
			}
			
			onConnectionEstablished();
			
			state = CONNECTED;
			
			// ================
			
			UTF8Reader		utf = new UTF8Reader(tcp);
			FastXmlReader	reader = new FastXmlReader(utf); 
			FastXml			xml = new FastXml();
	
			// The 3 s read timeout makes read return 0 at regular intervals, which drives
			// RegularOperations.
			tcp.SetTimeout(3000);
	
			while (state < TERMINATED && !terminate) {
				int len;
				// read returns a positive value for each complete stanza and fills the same xml
				// object, so onStanza must finish with it before the next read.
				while ((len = reader.read(xml)) > 0) {
					 onStanza(xml);
				}
				if (len == 0)  { // timeout

					RegularOperations();
					
					continue;
				}
				if (len < 0) {
					onConnectionReadError(len);
					tcp.Close();
					state = UNCONNECTED;
					break;
				}
			}
			
			// Waits before reconnecting unless termination was requested.
			if (state != TERMINATED) {
				MySleep(retry_sleep);
				retry_counter++;
			}
		} // while state < TERMINATED

		state = TERMINATED;
	}
	
	public void MySleep(int S) {
		// Sleeps in 1000 ms steps, so time is rounded up to whole seconds: S=2500 takes three
		// steps. It returns early when the state is TERMINATED or INIT.
		while (S > 0 && state != TERMINATED && state != INIT) {
			ZThread.Sleep(1000);
			S -= 1000;
		}
	}

	public void Start(XMPPConnectionCallback Callback) {
		callback = Callback;
		// The callback is set before Resume, so every handler in the thread sees it.
		state = UNCONNECTED; // started: a second onStart must not start the thread again
		Resume();
	}
	
	public int	GetState() {
		return state;
	}
	
	public void SetPresenceType(String Type) {
		presence_type = Type;
	}

	public void SetPresencePriority(String Priority) {
		presence_priority = Priority;
	}

	public void SetPresenceExt(String Ext) {
		presence_ext = Ext;
	}

	public int Write(String Stanza) {
		if (tcp == null)
			return 0;
		// Returns 0 with no socket; otherwise returns what tcp.Write returns. Bytes come from the
		// platform default charset.
		return tcp.Write(Stanza.getBytes(), Stanza.getBytes().length);
	}
	
	//
    //  <iq to='(TELNOBEX_SERVICE)' type='set'>
    //     <telnobex xmlns='http://www.telnobex.com/session'>
    //       <body>text</body>
    //     </telnobex>
    //   </iq>
    //
    public int SendTelnoBex(String MSG) {
    	String	IQ;
    	
    	IQ = "<iq to='" + XMPPService.TELNOBEX_SERVICE + "' type='set' id='"+iq_seq+"'><telnobex xmlns='http://www.telnobex.com/session'><body>"+MSG+"</body></telnobex></iq>";
    	iq_seq++;
    	return Write(IQ);
    }

    public int SendResultIQTo(String To, String ToID, String Body) {
        String  IQ;

    	// Only the id is escaped here, so callers must escape To and Body; onIQ escapes iq_from
    	// before passing it.
    	IQ = "<iq to='"+To+"' type='result' id='"+FastXml.xmlEscape(ToID)+"'>"+Body+"</iq>";
        return Write(IQ);
    }

    public int SendResultIQTo(String To, String ToID) {
        String  IQ;

    	IQ = "<iq to='"+To+"' type='result' id='"+FastXml.xmlEscape(ToID)+"'/>";
        return Write(IQ);
    }
    
    public int SendGetIQ(String Stanza) {
    	String IQ; 

    	// Without a to attribute, the request goes to the server for the account itself.
    	IQ = "<iq type='get' id='"+iq_seq+"'>"+Stanza+"</iq>";
    	iq_seq++;
    	return Write(IQ);
    }

    public int SendGetIQTo(String Stanza, String To) {
    	String IQ; 

    	IQ = "<iq to='"+To+"' type='get' id='"+iq_seq+"'>"+Stanza+"</iq>";
    	iq_seq++;
    	return Write(IQ);
    }
        
    public int SendSetIQ(String Stanza) {
    	String IQ; 

    	IQ = "<iq type='set' id='"+iq_seq+"'>"+Stanza+"</iq>";
    	iq_seq++;
    	return Write(IQ);
    }

    public int SendSetIQTo(String Stanza, String To) {
    	String IQ; 

    	IQ = "<iq type='set' id='"+iq_seq+"' to='"+To+"'>"+Stanza+"</iq>";
    	iq_seq++;
    	return Write(IQ);
    }
    
    public int SendPresence() {
    	// With the defaults this is <priority>0</priority><status>Available</status><show/>
    	// followed by the caps element.
    	String presence_stanza = "<presence xmlns='jabber:client'><priority>"+presence_priority+"</priority><status>"+presence_status+"</status><"+presence_type+"/>" + presence_ext + "</presence>";
    	return Write(presence_stanza);
    }

    public int SendPresence(String To) {
    	String presence_stanza = "<presence xmlns='jabber:client' to='"+To+"'><priority>"+presence_priority+"</priority><status>"+presence_status+"</status><"+presence_type+"/>" + presence_ext + "</presence>";
    	return Write(presence_stanza);
    }

    /**
     * Called on every 3 s read timeout. At most once per keepalive_interval (in seconds scaled by
     * 1000000) it probes each enabled transport and sends an empty iq to keep the stream alive.
     */
    void RegularOperations() {
    	ZTime	curtime = new ZTime(); 

    	// transport keep-alive
    	
    	if (curtime.GetTimestamp() - last_keepalive_sent.GetTimestamp() > prefs.keepalive_interval * 1000000) {
    		if (prefs.msn_enable) {
    			Write("<presence type='probe' to='" + XMPPService.MSN_TRANSPORT_JID + "'/>");
    		}

    		if (prefs.yahoo_enable) {
    			Write("<presence type='probe' to='" + XMPPService.YAHOO_TRANSPORT_JID + "'/>");
    		}
    		
    		if (prefs.aim_enable) {
    			Write("<presence type='probe' to='" + XMPPService.AIM_TRANSPORT_JID + "'/>");
    		}
    		
    		if (prefs.icq_enable) {
    			Write("<presence type='probe' to='" + XMPPService.ICQ_TRANSPORT_JID + "'/>");
    		}
    		
        	Write("<iq/>");
        	last_keepalive_sent = curtime;
    	}
    	
    }

}
