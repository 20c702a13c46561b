package com.bridano;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Contacts;
import android.provider.Settings;
import android.view.KeyEvent;

import com.telnobex.FastXml;
import com.telnobex.TCPServerCallback;
import com.telnobex.TCPServerSocket;
import com.telnobex.TCPSocket;
import com.telnobex.ZConnection;
import com.telnobex.ZMutex;
import com.telnobex.ZTime;
import com.telnobex.jungle.JungleCallback;
import com.telnobex.jungle.JungleManager;
import com.telnobex.jungle.JungleSession;
import com.telnobex.utils.Base64;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * One instance is the callback target for the loopback listener, the XMPP connection, the call
 * manager and the file transfer, so every event from those objects ends up in a method of this
 * class.
 */
public class XMPPService extends Service implements TCPServerCallback, XMPPConnectionCallback, JungleCallback, XMPPFileTransferCallback {

	/**
	 * Notification kinds. Only the login kind is used directly as the system notification id; the
	 * other five serve as a kind in createNotification, which gives each distinct title its own id
	 * starting at notif_counter.
	 */
	final int APP_LOGIN_NOTIFICATION 		= 1;
	final int APP_MESSAGE_NOTIFICATION 		= 2;
	final int APP_PRESENCE_NOTIFICATION 	= 3;
	final int APP_TYPING_NOTIFICATION 		= 4;
	final int APP_CALL_NOTIFICATION 		= 5;
	final int APP_PROGRESS_NOTIFICATION		= 6;
	/**
	 * Gateway domain: phone contacts and the sip, phone and talkster contact types are mapped into
	 * it, and a released call whose remote side contains it triggers a page refresh.
	 */
	public static final String TELNOBEX_DOMAIN         	= "callbridge.example";
	public static final String TELNOBEX_SERVICE        	= "service@callbridge.example";
	/**
	 * Transport JIDs are the targets of the login, logout, add, rename, accept and reject requests
	 * for the four transport contact types, and the prefix that picks the sound when a transport
	 * comes online.
	 */
	public static final String ICQ_TRANSPORT_JID		  	= "icq.transport.chatgate.example";		
	public static final String AIM_TRANSPORT_JID		  	= "aim.transport.chatgate.example";		
	public static final String YAHOO_TRANSPORT_JID		  	= "yahoo.transport.chatgate.example";		
	public static final String MSN_TRANSPORT_JID 		  	= "msn.transport.chatgate.example";		
	/**
	 * A presence whose from contains this domain and has no '@' is treated as coming from a
	 * transport itself, not from a contact behind it.
	 */
	public static final String TRANSPORT_DOMAIN 		  	= "transport.chatgate.example";		
	/**
	 * SharedPreferences file that loadStarrs reads the "Starrs" key from.
	 */
	public static final String PREF_FILE_NAME              = "Bridano";	
	// the key a client of the control port shows before it is taken as the UI: only this app's process holds it
	public static final String UI_KEY = new java.math.BigInteger(128, new java.security.SecureRandom()).toString(16);
	
	/**
	 * Android vibrator patterns in milliseconds, alternating wait and buzz, always played with
	 * repeat index -1 so they run once: here two 200 ms buzzes, each after a 300 ms pause.
	 */
	public static long[] vibro_sequence_notification = {300, 200, 300, 200};
	/**
	 * Three one-second buzzes, each after a one-second pause, used when a call notification is
	 * raised with no UI attached.
	 */
	public static long[] vibro_sequence_call = {1000, 1000, 1000, 1000, 1000, 1000};
	
	/**
	 * Sound and vibrator helper; its volume is also set from the UI's audio_volume stanza.
	 */
	PlaySound play = null;
	
	/**
	 * Shared network engine, created and started in onCreate and handed to the XMPP connection,
	 * the loopback listener, the UI socket wrapper and each new Preferences.
	 */
	ZConnection Netcon = null;
	XMPPConnection xmpp = null;
	XMPPFileTransfer filetransfer = null;
	/**
	 * Holds UI bytes that have not yet formed a complete stanza; onTCPRead appends to it and cuts
	 * each parsed stanza off the front.
	 */
	String tcp_ring_buffer = "";
	JungleManager jungle = null;
	
	TCPServerSocket listener = null;
	/**
	 * Writer for the authenticated UI; it is non-null only while a UI is attached, and every event
	 * method checks it to choose between forwarding to the UI and notifying or queueing.
	 */
	TCPSocket ui_socket = null;
	Socket ui_client = null, ui_guest = null; // the UI's connection; the newest one, until it shows UI_KEY
	
	/**
	 * True when no UI is showing: cleared on connect and on a foreground stanza, set again on a
	 * background stanza or a UI read error.
	 */
	boolean enable_notifications = true;
	/**
	 * Next system id handed out per notification title; starting at 100 keeps these ids apart from
	 * the fixed kind ids 1 to 6.
	 */
	int notif_counter = 100; 
	/**
	 * Screen-off timeout saved by DisableScreenOFF and written back by EnableScreenOFF; -1 until a
	 * value has been read.
	 */
	int screen_timeout = -1;
	/**
	 * Session id of the current call, or "" when there is none; active_call_from is set only for
	 * incoming calls.
	 */
	String active_call = "";
	String active_call_from = "";
	
	/**
	 * Roster cache keyed by bare JID, holding the item stanza as text; phone contacts from
	 * LoadPhoneContacts share it with server roster items.
	 */
	public Hashtable<String,String> _roster = new Hashtable<String,String>();
	/**
	 * Presence cache keyed by the full from JID; an unavailable presence removes the entry and a
	 * presence with no type replaces it.
	 */
	public Hashtable<String,String> _presence = new Hashtable<String,String>();
	/**
	 * Messages that arrived while no UI was attached, keyed by bare JID and concatenated in
	 * arrival order; get_roster_and_presence delivers them and empties the table.
	 */
	public Hashtable<String,String> _messages = new Hashtable<String,String>();
	/**
	 * Notification title to system id, so repeated notifications about the same contact replace
	 * one status-bar entry.
	 */
	public Hashtable<String,Integer> _notifications = new Hashtable<String,Integer>();
	/**
	 * Bare JIDs whose presence changes raise notifications; loadStarrs fills it from preferences,
	 * and the starr and unstarr stanzas change only the in-memory set.
	 */
	public TreeSet<String> _starr = new TreeSet<String>();
	
	/**
	 * Brackets the cache clears in onXMPPNewStream, the roster, presence and message updates in
	 * the XMPP callbacks, and the loops that dump the caches to the UI.
	 */
	ZMutex semaphore = new ZMutex();
	
	/**
	 * Created in onCreate and registered for screen-off in onStart; when the screen goes off
	 * during a call it terminates that call.
	 */
	BroadcastReceiver mReceiver = null;
	
	/**
	 * One intent shared by every notification; createNotification overwrites its data and type
	 * extras, and the PendingIntent is created from whatever they hold at that moment.
	 */
	Intent mNotifyBridano = null;
	Intent mNotifyService = null;
	NotificationManager mNotificationManager = null;
	
	/**
	 * The partial wake lock keeps the CPU running with the screen off, and the Wi-Fi lock keeps
	 * the radio up; both are held from onStart until onDestroy.
	 */
	PowerManager pm = null;
	WifiManager wifi = null;
	PowerManager.WakeLock pm_wl = null;
	WifiManager.WifiLock wifi_wl = null;
	
	public XMPPService()
	{		 
	}


	// Well known global vars
	public String LIST_OF_ADDRESS_PAGES = "";
	/**
	 * These list fields are filled from the base64 fields of a setmobile_response in
	 * onXMPPGTalk2VoIP and stay empty until one arrives.
	 */
	public String LIST_OF_XMPP_ADDRESSES = "";
	public String LIST_OF_STUN_ADDRESSES = "";
	public String LIST_OF_TURN_ADDRESSES = "";
	
	
	/**
	 * Builds the engine and every collaborator, but starts only Netcon; connecting, listening,
	 * receiver registration and lock acquisition wait for onStart.
	 */
	public void onCreate() {
		super.onCreate();
		// Marks the service as foreground through the old Service API, so the system ranks it with
		// visible work when reclaiming memory.
		this.setForeground(true);
		
		if (Netcon == null)
		{
			Netcon = new ZConnection(this, true);
			Netcon.Start(0);
		}
		
		if (xmpp == null)
		{
			play = new PlaySound(this);
			xmpp = new XMPPConnection(Netcon);
			// Listens on loopback only, so only processes on the device can reach the control
			// port; among them, the UI_KEY handshake in onTCPRead decides who counts as the UI.
			listener = new TCPServerSocket(Netcon, "127.0.0.1", "22334");
			filetransfer = new XMPPFileTransfer(this);
			
			// Screen-off handler: jungle is assigned later in this block, but the receiver is
			// registered only in onStart, so it is set by then.
			mReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
		    		if (active_call.length() > 0)
		    			jungle.Terminate(active_call);
				}
			}; 
			
			mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		    mNotifyBridano = new Intent(Intent.ACTION_MAIN);
		    mNotifyBridano.setClass(this, Bridano.class);
		    // NEW_TASK is needed to start an activity from a service, and SINGLE_TOP with
		    // CLEAR_TOP brings an existing Bridano activity forward instead of stacking a new one.
		    mNotifyBridano.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);			
			pm_wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Bridano::XMPPService::XMPPConnection");
			wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			wifi_wl = wifi.createWifiLock("Bridano::XMPPService::XMPPConnection");
			
			// Call sessions report back through onIncomingCall, onOutgoingCall and the other call
			// methods below.
			jungle = new JungleManager(this);
		}		
	}

	/**
	 * A start request acts only while the connection state is 0 or below; repeated start commands
	 * during a live session do nothing, so receiver registration and lock acquisition happen once
	 * per connect.
	 */
	public void onStart(Intent intent, int id)
	{
		super.onStart(intent, id);
		
		if ((xmpp == null) || (xmpp.state <= 0))
		{		
			xmpp.Start(this);
			listener.Bind();
			listener.StartListener(this);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	    	registerReceiver(mReceiver, filter);
	    	pm_wl.acquire();
	    	wifi_wl.acquire();
		}
	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Reverses onStart and onCreate: it releases both locks, stops the XMPP session and the
	 * listener, closes the UI socket, unregisters the screen-off receiver and removes the ongoing
	 * login notification.
	 */
	public void onDestroy() {
		super.onDestroy();
	 
		pm_wl.release();
	    wifi_wl.release();
		xmpp.Terminate();
		listener.Terminate();
		
		if (ui_socket != null) ui_socket.Close();
		
		unregisterReceiver(mReceiver);
		mNotificationManager.cancel(APP_LOGIN_NOTIFICATION);
	}	
	 
	
	public void LoadPhoneContacts(boolean SendToGUI)
	{        
        Vector<String> names = new Vector<String>();
        Vector<String> phones = new Vector<String>();
        String cname,cphone,cphone_trimmed,fulljid,jid,item,presence;
        
        int num_of_phones = retrievePhoneContacts(names,phones);
    	for (int i = 0; i < num_of_phones; i++)
    	{
    		cname = names.get(i);
    		cphone = phones.get(i);
    		cphone_trimmed = cphone.replaceAll(" ","");    		
    		
    		fulljid = cphone_trimmed + "@" + TELNOBEX_DOMAIN + "/" + "TelnoBex";
    		jid = cphone_trimmed + "@" + TELNOBEX_DOMAIN;
    		
    		// The presence has no type attribute, the form that onXMPPPresence stores as
    		// available, with an empty show child.
    		presence  = "<presence from='" + fulljid + "'><show/></presence>";
    		item      = "<item name='" + FastXml.xmlEscape(cname) + "' jid='" + jid + "'/>";
    		
    		_roster.put(jid,item);
    		_presence.put(jid,presence);
    		
    		// either we are sending it to gui or we are store it in _roster and send it when the gui asks for it
			if (SendToGUI) 
				if (ui_socket != null) 
				{
					ui_socket.Write(item);
					ui_socket.Write(presence);
				}
    	} 
	}
	
	/**
	 * Returns -1 if either vector is null; otherwise clears both and fills them as parallel lists,
	 * returning the number of name/phone pairs added. Any Throwable from the queries or reads ends
	 * the scan, and the pairs gathered so far are kept and counted.
	 */
	public int retrievePhoneContacts(Vector<String> Names, Vector<String> Phones) {
     	
     	if (Names==null) return -1;
     	if (Phones==null) return -1;
     	
     	Names.clear();
     	Phones.clear();
     	int count = 0;
     	
     	// Now, retrieve phone numbers through the PhonesColumns class
     	try (Cursor cur = getContentResolver().query(
	     			Contacts.Phones.CONTENT_URI, new String[] { Contacts.Phones.NUMBER, Contacts.Phones.LABEL, Contacts.Phones.PERSON_ID }, null, null, null))
     	{
	     	// moveToFirst's result is not checked, so the do-while reads the first row before
	     	// asking whether there is one.
	     	cur.moveToFirst();
	     	int phoneColumn = cur.getColumnIndex(Contacts.Phones.NUMBER); 
	     	int idColumn = cur.getColumnIndex(Contacts.Phones.PERSON_ID); 
	     	
	     	do {
	    		String phone = cur.getString(phoneColumn);
	    		String id = cur.getString(idColumn);
	    		
	    		if (phone!=null)
	    		{   			
	    			// Looks up the name rows of the person who owns this number; each row adds one
	    			// pair, so a person with two numbers yields two pairs with the same name.
	    			try (Cursor person = getContentResolver().query(Contacts.People.CONTENT_URI, new String[] { Contacts.People.NAME }, " people._id = '" + id + "'", null, null))
	    			{
	    			person.moveToFirst();
	    			int nameColumn = person.getColumnIndex(Contacts.People.NAME);
	    			
	    			do {
    					String name = person.getString(nameColumn);
    					Names.add(name);
    		    		Phones.add(phone);
    		    		count++;
	    			} while (person.moveToNext());
	    			}
	    		}
	    		
	        } while (cur.moveToNext()); 
     	}
    	catch (Throwable e)
    	{
    	} 
        return count; 
	}
	
	/* Implementation of TCPServerCallback */
	public void onTCPIncomingConnection(Socket Client)
	{
		ui_guest = Client;
	}
	
	/**
	 * Decodes the chunk as UTF-8, appends it to the buffer and handles every complete stanza at
	 * the front. FastXml.next returns the end offset of a complete stanza, -2 on a parse error and
	 * another negative value when more bytes are needed. For example, "<foreground/><sta" gives
	 * 13, the foreground stanza is handled, and "<sta" waits for the next read.
	 */
	public void onTCPRead(Socket Client, byte[] Buffer, int Len)
	{
    	String temp;
    	
		try
		{	
			// If decoding fails, the chunk is dropped before it reaches the buffer.
			temp = new String(Buffer,0,Len,"UTF-8");
		}
		catch (Throwable e) {return;} 
		
		tcp_ring_buffer += temp; 
		int end = 0;
		char[] c = tcp_ring_buffer.toCharArray();
		FastXml xml = new FastXml(c,0,c.length);
		
		while ((end = xml.next(0)) >= 0)
		{
            // Got stanza, process it: the UI's, or the key that makes the newest client the UI
			if (Client == ui_client)
				onTCPStanza(xml);
			else if (Client == ui_guest && xml.name().equals("hello") && xml.attr("key").equals(UI_KEY))
			{
				// A guest becomes the UI only through a hello stanza whose key attribute equals
				// UI_KEY. Stanzas from a guest before that, and the hello itself, never reach
				// onTCPStanza; the welcome reports the connection state so the UI can tell how far
				// the login got.
				ui_client = Client;
				ui_socket = new TCPSocket(Netcon,Client);
				String event = "<welcome state='" + xmpp.GetState() + "'/>"; 
				ui_socket.Write(event.getBytes(),event.getBytes().length);	
				enable_notifications = false; 
			}
			
			// Create new stanza
			tcp_ring_buffer = tcp_ring_buffer.substring(end);
			// The parser works on a snapshot of the buffer's characters, so it is rebuilt on the
			// remainder after each stanza is cut off.
			c = tcp_ring_buffer.toCharArray();
			xml = new FastXml(c,0,c.length);			
		}
		
		// A parse error closes the UI connection; whatever text is left stays in tcp_ring_buffer.
		if (end == -2)
		{
            // Stream error
			ui_socket.Close();
			return;
		}
	}
	
	public void onTCPReadTimeout()
	{
	}

	/**
	 * Only errors on the current UI connection detach it; once ui_socket is null, events turn into
	 * notifications again because nobody is showing them.
	 */
	public void onTCPReadError(Socket Client, int Error)
	{
		if (Client != ui_client) return; // not the UI, or a UI already replaced by a newer one
		if (ui_socket != null) ui_socket.Close();
		enable_notifications = true;
		ui_socket = null;
	}
	
	/*
	 *  Implementation of application & XMPP interface
	 */
	
	// process stanzas from the TCP socket
	public void onTCPStanza(FastXml XML)
	{
		// Dispatches on the element name through one if-else chain; a name that matches no branch
		// is ignored. Stanzas that go to the server are built by string concatenation from the
		// UI's attributes.
		String name = XML.name();
		String jid,cmd,type,new_name,id,item_str;
		
		// background and foreground switch notifications, and foreground also removes every
		// notification already shown, since the UI now displays the events.
		if (name.equals("background"))
		{
			enable_notifications = true;
		}
		else		
			if (name.equals("foreground"))
			{
				enable_notifications = false;
				clearNotifications();				
			}
			else
				if (name.equals("starr"))
				{
					// Starring changes only the in-memory set; loadStarrs replaces it from
					// preferences on the next stream.
					jid = XML.attr("jid");
					_starr.add(jid);
				}
				else
					if (name.equals("unstarr"))
					{
						jid = XML.attr("jid");
						_starr.remove(jid);
					}
					else
						if (name.equals("call"))
						{
							// Call control goes straight to jungle: call takes the contact JID,
							// while reject_call and accept_call take the session id announced in
							// incoming_call.
							jid = XML.attr("jid");
							jungle.Call(jid,"");
						}
						else
							if (name.equals("reject_call"))
							{
								id = XML.attr("id");
								jungle.Terminate(id);
							}
							else
								if (name.equals("accept_call"))
								{
									id = XML.attr("id");
									jungle.Accept(id,"");
								}
								else
									if (name.equals("accept_file"))
									{
										// File offers are accepted or rejected by the sid the UI
										// received in incoming_file.
										String sid = XML.attr("sid");
										filetransfer.Accept(sid);
									}
									else
										if (name.equals("reject_file"))
										{
											String sid = XML.attr("sid");
											filetransfer.Reject(sid);
										}
										else
											if (name.equals("reload_preferences"))
											{
												// Load preferences
										 	    Preferences old_prefs = xmpp.prefs; 
										 	    // Loads the saved preferences into a new object and
										 	    // swaps it into xmpp.prefs, keeping the old one only
										 	    // for comparison.
										 	    Preferences new_prefs = new Preferences(Netcon);
										 	    new_prefs.LoadPreferences();
										 	    xmpp.prefs = new_prefs;
										 	    
										 	    // Check if there are any transports which are enabled or disabled
										 	    if ((new_prefs.msn_enable != old_prefs.msn_enable) ||
										 	    	(!new_prefs.msn_username.equals(old_prefs.msn_username)) ||
													(!new_prefs.msn_password.equals(old_prefs.msn_password)))
									 	    	{
										 	    	// For each transport, a change in the enable flag,
										 	    	// user name or password logs in when it is now
										 	    	// enabled and logs out otherwise. For example, a new
										 	    	// password while enabled registers again, and
										 	    	// changed credentials while disabled send a logout.
										 	    	if (new_prefs.msn_enable)
										 	    		MSNLogin();
										 	    	else
										 	    		MSNLogout();
									 	    	}										 	    
										 	    // Same comparison for the second transport.
										 	    if ((new_prefs.yahoo_enable != old_prefs.yahoo_enable) ||
											 	    (!new_prefs.yahoo_username.equals(old_prefs.yahoo_username)) ||
										 	    	(!new_prefs.yahoo_password.equals(old_prefs.yahoo_password)))
								 	    		{
										 	    	if (new_prefs.yahoo_enable)
										 	    		YAHOOLogin();
										 	    	else
										 	    		YAHOOLogout();
								 	    		}
										 	    
										 	    // Same comparison for the third transport.
										 	    if ((new_prefs.aim_enable != old_prefs.aim_enable) ||
											 	    (!new_prefs.aim_username.equals(old_prefs.aim_username)) ||
											 	    (!new_prefs.aim_password.equals(old_prefs.aim_password)))
										 	    {											 	    							 	    	
										 	    	if (new_prefs.aim_enable)
										 	    		AIMLogin();
										 	    	else
										 	    		AIMLogout();
										 	    }
										 	    
										 	    // Same comparison for the fourth transport.
										 	    if ((new_prefs.icq_enable != old_prefs.icq_enable) ||
											 	    (!new_prefs.icq_username.equals(old_prefs.icq_username)) ||
											 	    (!new_prefs.icq_password.equals(old_prefs.icq_password)))
										 	    {											 	    							 	    	
										 	    	if (new_prefs.icq_enable)
										 	    		ICQLogin();
										 	    	else
										 	    		ICQLogout();
										 	    }
										 	}
											else
												if (name.equals("toggle_speaker"))
												{
													// Flips the shared speaker flag in JungleSession;
													// any value other than 0 becomes 0.
													if (JungleSession.JungleSpeaker == 0)
														JungleSession.JungleSpeaker = 1;
													else
														JungleSession.JungleSpeaker = 0;
												}	
												else
													if (name.equals("audio_volume"))
													{
														// vol defaults to 100 when it is missing or not a
														// number. The call manager gets the integer and the
														// sound player gets a fraction: vol "75" gives 75
														// and 0.75f.
														String vol = XML.attr("vol");
														int v = 100;
														try { v = Integer.parseInt(vol);
														} catch(Throwable e) {}
														jungle.SetVolume(v);
														play.volume = v / 100.0f;
													}											
													else
														if (name.equals("remove"))
														{
														    // Acts only for a JID present in the roster cache.
														    // It sends a roster remove, then unsubscribe and
														    // unsubscribed presences so the subscription ends in
														    // both directions.
														    jid = XML.attr("jid");
												    		XML.text();

												    		item_str = _roster.get(jid);
												    		if (item_str != null)
												    		{
												    			cmd = "<query xmlns='jabber:iq:roster'><item jid='" + jid + "' subscription='remove'/></query>";
												    			xmpp.SendSetIQ(cmd);
												    			cmd = "<presence to='" + jid + "' type='unsubscribe'/>";												    			
												    			xmpp.Write(cmd);
												    			cmd = "<presence to='" + jid + "' type='unsubscribed'/>";
												    			xmpp.Write(cmd);
												    		}
														}
														else
															if (name.equals("add"))
															{
															    // Builds the JID from the contact type, adds it to
															    // the roster with the escaped name and asks to see
															    // its presence; a type matching no branch sends
															    // nothing.
															    jid = XML.attr("jid");
														    	new_name = FastXml.xmlEscape(XML.attr("name"));
														    	type = XML.attr("type");
														    		
														    		if (type.equals("bridano"))
														    		{
														    			// For this type and the next two with a default
														    			// server, a JID without '@' gets that type's default
														    			// server appended; jabber JIDs are used as given.
														    			if (jid.indexOf("@") == -1) jid = jid + "@chatgate.example";
														    			cmd = "<query xmlns='jabber:iq:roster'><item jid='" + jid + "' name='" + new_name + "'/></query>";
														    			xmpp.SendSetIQ(cmd);
														    			cmd = "<presence to='" + jid + "' type='subscribe'/>";
																		xmpp.Write(cmd);
														    		}
														    		else
														    			if (type.equals("jabber"))
														    			{
																			cmd = "<query xmlns='jabber:iq:roster'><item jid='" + jid + "' name='" + new_name + "'/></query>";
																			xmpp.SendSetIQ(cmd);
																			cmd = "<presence to='" + jid + "' type='subscribe'/>";
																			xmpp.Write(cmd);
														    			}
														    			else 
														    				if (type.equals("gtalk"))
														    				{
																				if (jid.indexOf("@") == -1) jid = jid + "@gmail.com";
																				cmd = "<query xmlns='jabber:iq:roster'><item jid='" + jid + "' name='" + new_name + "'/></query>";
																				xmpp.SendSetIQ(cmd);
																				cmd = "<presence to='" + jid + "' type='subscribe'/>";
																				xmpp.Write(cmd);
														    				}
														    				else
														    					if (type.equals("gizmo"))
														    					{
																					if (jid.indexOf("@") == -1) jid = jid + "@chat.gizmoproject.com";
																					cmd = "<query xmlns='jabber:iq:roster'><item jid='" + jid + "' name='" + new_name + "'/></query>";
																					xmpp.SendSetIQ(cmd);
																					cmd = "<presence to='" + jid + "' type='subscribe'/>";
																					xmpp.Write(cmd);
														    					}
														    					else
														    						if (type.equals("sip"))
														    						{
														    							// SIP addresses are mapped into the gateway domain: user@host -> user%host@gateway
														    							jid = jid.replaceAll("@","%"); 
																					jid = jid + "@" + TELNOBEX_DOMAIN;
																					cmd = "<query xmlns='jabber:iq:roster'><item jid='" + jid + "' name='" + new_name + "'/></query>";
																					xmpp.SendSetIQ(cmd);
																					cmd = "<presence to='" + jid + "' type='subscribe'/>";
																					xmpp.Write(cmd);
														    						}
														    						else
														    							if (type.equals("talkster"))
														    							{
																							jid = jid + "@talkster." + TELNOBEX_DOMAIN;
																							cmd = "<query xmlns='jabber:iq:roster'><item jid='" + jid + "' name='" + new_name + "'/></query>";
																							xmpp.SendSetIQ(cmd);
																							cmd = "<presence to='" + jid + "' type='subscribe'/>";
																							xmpp.Write(cmd);
														    							}
														    							else
														    								if (type.equals("phone"))
														    								{
																								jid = jid.replaceAll("@","%");
																								jid = jid + "@" + TELNOBEX_DOMAIN;
																								cmd = "<query xmlns='jabber:iq:roster'><item jid='" + jid + "' name='" + new_name + "'/></query>";
																								xmpp.SendSetIQ(cmd);
																								cmd = "<presence to='" + jid + "' type='subscribe'/>";
																								xmpp.Write(cmd);
														    								}
														    								else
														    									if (type.equals("msn"))
															    								{
														    										// The four transport types do not touch the roster
														    										// here; they send a custom subscribe query to the
														    										// matching transport JID.
														    										cmd = "<query xmlns='jabber:iq:subscribe:telnobex-transport'><item jid='" + jid + "' name='" + new_name + "'/></query>";																															    										
														    										xmpp.SendSetIQTo(cmd,MSN_TRANSPORT_JID);
															    								}
															    								else
															    									if (type.equals("yahoo"))
																    								{
															    										cmd = "<query xmlns='jabber:iq:subscribe:telnobex-transport'><item jid='" + jid + "' name='" + new_name + "'/></query>";
															    										xmpp.SendSetIQTo(cmd,YAHOO_TRANSPORT_JID);
																    								}
																    								else
																    									if (type.equals("aim"))
																	    								{
																    										cmd = "<query xmlns='jabber:iq:subscribe:telnobex-transport'><item jid='" + jid + "' name='" + new_name + "'/></query>";
																    										xmpp.SendSetIQTo(cmd,AIM_TRANSPORT_JID);
																	    								}	
																	    								else
																	    									if (type.equals("icq"))
																		    								{
																	    										cmd = "<query xmlns='jabber:iq:subscribe:telnobex-transport'><item jid='" + jid + "' name='" + new_name + "'/></query>";
																	    										xmpp.SendSetIQTo(cmd,ICQ_TRANSPORT_JID);
																		    								}	
																			
															}
															else
																if (name.equals("rename"))
																{
																    // Unlike add, the new name comes from the element
																    // text. Transport types send a custom roster query
																    // to their transport, and the other types rewrite
																    // the cached roster item.
																    jid = XML.attr("jid");
															    	new_name = FastXml.xmlEscape(XML.text());
															    	type = XML.attr("type");
																	item_str = _roster.get(jid);
            										    		if (type.equals("msn"))
            										    		{
            										    			cmd = "<query xmlns='jabber:iq:roster:telnobex-transport'><item jid='" + jid + "' name='" + new_name + "'/></query>";
	            										    		xmpp.SendSetIQTo(cmd,MSN_TRANSPORT_JID);
	            										    	}
	            										    	else
	            										    		if (type.equals("yahoo"))
	            										    		{
	            										    			cmd = "<query xmlns='jabber:iq:roster:telnobex-transport'><item jid='" + jid + "' name='" + new_name + "'/></query>";
		            										    		xmpp.SendSetIQTo(cmd,YAHOO_TRANSPORT_JID);
		            										    	}
		            										    	else
		            										    		if (type.equals("aim"))
		            										    		{
		            										    			cmd = "<query xmlns='jabber:iq:roster:telnobex-transport'><item jid='" + jid + "' name='" + new_name + "'/></query>";
			            										    		xmpp.SendSetIQTo(cmd,AIM_TRANSPORT_JID);
			            										    	}
			            										    	else
			            										    		if (type.equals("aim"))
			            										    		{
			            										    			cmd = "<query xmlns='jabber:iq:roster:telnobex-transport'><item jid='" + jid + "' name='" + new_name + "'/></query>";
				            										    	xmpp.SendSetIQTo(cmd,AIM_TRANSPORT_JID);
				            										    }
				            										    else
				            										    	if (type.equals("icq"))
				            										    	{
				            										    		cmd = "<query xmlns='jabber:iq:roster:telnobex-transport'><item jid='" + jid + "' name='" + new_name + "'/></query>";
					            										    xmpp.SendSetIQTo(cmd,ICQ_TRANSPORT_JID);
																	}
            										    	    else
									            					if (item_str != null)	
									            					{						    	
									            						// Re-sets the roster item with its cached
									            						// subscription and child elements, such as groups,
									            						// so only the name changes; a JID missing from the
									            						// cache sends nothing.
									            						FastXml item = new FastXml(item_str);
									            						cmd = "<query xmlns='jabber:iq:roster'><item jid='"+jid+"' subscription='"+item.attr("subscription")+"' name='"+new_name+"'>"+item.body()+"</item></query>"; 
									            						xmpp.SendSetIQ(cmd);
									            					}	
                												}		    		    
																else
																	if (name.equals("accept"))
																	{
																		// Accepting an invitation sends subscribed to grant
																		// presence and subscribe to request it back, so the
																		// subscription becomes mutual; the transport types
																		// send a custom subscribed query to their transport
																		// instead.
																		jid = XML.attr("jid");
																		type = XML.attr("type");
																		
																	    	if (type.equals("bridano"))
																		    {
																		    	xmpp.Write("<presence to='" + jid + "' type='subscribed'/>" + "<presence to='" + jid + "' type='subscribe'/>");
																		    }
																		    else
																		    	if (type.equals("jabber"))
																		    	{
																		    		xmpp.Write("<presence to='" + jid + "' type='subscribed'/>" + "<presence to='" + jid + "' type='subscribe'/>");
																		    	}
																		    	else
																		    		if (type.equals("gtalk"))
																		    		{
																			    		xmpp.Write("<presence to='" + jid + "' type='subscribed'/>" + "<presence to='" + jid + "' type='subscribe'/>");
																		    		}
																			    	else
																			    		if (type.equals("gizmo"))
																			    		{
																		    				xmpp.Write("<presence to='" + jid + "' type='subscribed'/>" + "<presence to='" + jid + "' type='subscribe'/>");
																		    			}
																		    			else 
																		    				if (type.equals("sip"))
																		    				{
																			    				xmpp.Write("<presence to='" + jid + "' type='subscribed'/>" + "<presence to='" + jid + "' type='subscribe'/>");
																		    				}
																		    				else
																		    					if (type.equals("talkster"))
																		    					{
																			    					xmpp.Write("<presence to='" + jid + "' type='subscribed'/>" + "<presence to='" + jid + "' type='subscribe'/>");
																		    					}
																		    					else
																		    						if (type.equals("phone"))
																		    						{
																			    						xmpp.Write("<presence to='" + jid + "' type='subscribed'/>" + "<presence to='" + jid + "' type='subscribe'/>");
																		    						}
																		    						else
																		    							if (type.equals("msn"))
																					    				{
																		    								cmd = "<query xmlns='jabber:iq:subscribed:telnobex-transport'><item jid='" + jid + "'/></query>";																															    										
																		    								xmpp.SendSetIQTo(cmd,MSN_TRANSPORT_JID);
																					    				}
																					    				else
																					    					if (type.equals("yahoo"))
																						    				{
																					    						cmd = "<query xmlns='jabber:iq:subscribed:telnobex-transport'><item jid='" + jid + "'/></query>";
																					    						xmpp.SendSetIQTo(cmd,YAHOO_TRANSPORT_JID);
																						    				}
																						    				else
																						    					if (type.equals("aim"))
																							    				{
																						    						cmd = "<query xmlns='jabber:iq:subscribed:telnobex-transport'><item jid='" + jid + "'/></query>";
																						    						xmpp.SendSetIQTo(cmd,AIM_TRANSPORT_JID);
																							    				}
																							    				else
																							    					if (type.equals("icq"))
																								    				{
																							    						cmd = "<query xmlns='jabber:iq:subscribed:telnobex-transport'><item jid='" + jid + "'/></query>";
																							    						xmpp.SendSetIQTo(cmd,ICQ_TRANSPORT_JID);
																								    				}
																							    						
																	}
																	else
																		if (name.equals("reject"))
																		{
																			// Rejecting sends unsubscribed to deny the request;
																			// the transport types send a custom unsubscribed
																			// query to their transport.
																			jid = XML.attr("jid");
																			type = XML.attr("type");
																			
																	    		if (type.equals("bridano"))
																		    	{
																		    		xmpp.Write("<presence to='" + jid + "' type='unsubscribed'/>");
																		    	}
																		    	else 
																		    		if (type.equals("jabber"))
																		    		{
																		    			xmpp.Write("<presence to='" + jid + "' type='unsubscribed'/>");
																		    		}
																			    	else
																			    		if (type.equals("gtalk"))
																			    		{
																			    			xmpp.Write("<presence to='" + jid + "' type='unsubscribed'/>");
																			    		}
																			    		else
																			    			if (type.equals("gizmo"))
																			    			{
																			    				xmpp.Write("<presence to='" + jid + "' type='unsubscribed'/>");
																			    			}
																			    			else
																			    					if (type.equals("sip"))
																			    					{
																				    					xmpp.Write("<presence to='" + jid + "' type='unsubscribed'/>");
																			    					}
																			    					else
																			    						if (type.equals("talkster"))
																				    					{
																					    					xmpp.Write("<presence to='" + jid + "' type='unsubscribed'/>");
																				    					}
																				    					else
																				    						if (type.equals("phone"))
																						    				{
																							    				xmpp.Write("<presence to='" + jid + "' type='unsubscribed'/>");
																						    				}
																						    				else
																						    					if (type.equals("msn"))
																								    			{
																						    						cmd = "<query xmlns='jabber:iq:unsubscribed:telnobex-transport'><item jid='" + jid + "'/></query>";
																								    				xmpp.SendSetIQTo(cmd,MSN_TRANSPORT_JID);
																								    			}
																								    			else
																								    				if (type.equals("yahoo"))
																									    			{
																								    					cmd = "<query xmlns='jabber:iq:unsubscribed:telnobex-transport'><item jid='" + jid + "'/></query>";
																								    					xmpp.SendSetIQTo(cmd,YAHOO_TRANSPORT_JID);
																									    			}
																									    			else
																									    				if (type.equals("aim"))
																										    			{
																									    					cmd = "<query xmlns='jabber:iq:unsubscribed:telnobex-transport'><item jid='" + jid + "'/></query>";
																									    					xmpp.SendSetIQTo(cmd,AIM_TRANSPORT_JID);
																										    			}
																										    			else
																										    				if (type.equals("icq"))
																											    			{
																										    					cmd = "<query xmlns='jabber:iq:unsubscribed:telnobex-transport'><item jid='" + jid + "'/></query>";
																										    					xmpp.SendSetIQTo(cmd,ICQ_TRANSPORT_JID);
																											    			}	
																				    					
																		}
																		else
																			if (name.equals("message"))
																			{
																				// message, presence, visible, invisible, telnobex
																				// and iq stanzas are sent only once the roster has
																				// loaded; earlier ones are dropped with no reply to
																				// the UI.
																				if (xmpp.GetState() >= XMPPConnection.ROSTER_LOADED)
																				{
																					String msg = XML.toString();
																					xmpp.Write(msg);	
																				}
																			}
																			else
																				if (name.equals("presence"))
																				{
																					if (xmpp.GetState() >= XMPPConnection.ROSTER_LOADED)
																					{
																						String msg = XML.toString();
																						xmpp.Write(msg);	
																					}
																				}
																				else
																					if (name.equals("visible"))
																					{
																						if (xmpp.GetState() >= XMPPConnection.ROSTER_LOADED)
																						{
																							// visible and invisible become IQ sets in the
																							// invisibility namespace, so the UI sends only a
																							// bare element name.
																							String msg = "<visible xmlns='urn:xmpp:invisible:0'/>";
																							xmpp.SendSetIQ(msg);
																						}
																					}
																					else
																						if (name.equals("invisible"))
																						{
																							if (xmpp.GetState() >= XMPPConnection.ROSTER_LOADED)
																							{
																								String msg = "<invisible xmlns='urn:xmpp:invisible:0'/>";
																								xmpp.SendSetIQ(msg);
																							}
																						}	
																						else
																							if (name.equals("telnobex"))
																							{
																								if (xmpp.GetState() >= XMPPConnection.ROSTER_LOADED)
																								{
																									// The whole UI stanza becomes the body of an IQ set
																									// addressed to its own to attribute.
																									String to = XML.attr("to");
																									String msg = XML.toString();
																									xmpp.SendSetIQTo(msg,to);	
																								}
																							}							
																							else
																								if (name.equals("iq"))
																								{
																									// Allow IQ only in connected state!
																									if (xmpp.GetState() >= XMPPConnection.ROSTER_LOADED)
																									{
																										String msg = XML.toString();
																										xmpp.Write(msg);	
																									}
																								}
																								else
																									if (name.equals("get_incoming_call"))
																									{
																										// If there is incoming call, show the UI
																										if (active_call != "")
																										{
             																								// Stops the ring and resends the pending call, first
             																								// with the caller's roster item (or a bare item when
             																								// the caller is unknown), so the UI has a contact to
             																								// show beside incoming_call.
             																								play.Stop(R.raw.ring);
                			      
																											if (ui_socket != null) 
																											{
																												String barejid = RosterItem.GetJID(active_call_from);
																												item_str = _roster.get(barejid);
																												if (item_str != null)
																													ui_socket.Write(item_str);
																												else
																													ui_socket.Write("<item jid='"+barejid+"'/>");
																												// The from attribute keeps the caller's full JID,
																												// while the item was looked up by bare JID.
																												ui_socket.Write("<incoming_call id='" + active_call + "' from='" + active_call_from + "'/>");																			
																											}
																										}
																									}
																									else
																										if (name.equals("get_roster_and_presence"))
																										{																																																		
																			        						xmpp.Write(" "); // Send "Keep alive" request to sockets
                            			   
																											if (ui_socket != null)
																											{
																												// Check state. We respond only if we are in "ESTABLISHED" state
																												if (xmpp.GetState() < XMPPConnection.ROSTER_LOADED)
																												{
																													ui_socket.Write("<roster_not_ready state='" + xmpp.GetState() + "'/>");
																												}
																												else
																												{
																													// If there is incoming call, show the UI
																													if (active_call != "")
																													{
																														play.Stop(R.raw.ring);
    			      				          
																														if (ui_socket != null) 
																														{
																															String barejid = RosterItem.GetJID(active_call_from);
																															item_str = _roster.get(barejid);
																															if (item_str != null)
																																ui_socket.Write(item_str);
																															else
																																ui_socket.Write("<item jid='"+barejid+"'/>");
																															ui_socket.Write("<incoming_call id='" + active_call + "' from='" + active_call_from + "'/>");																			
																														}
																													}
																											
																													// Order of the full dump: pending call, then roster
																													// between roster_begin and roster_end with its
																													// count, then queued messages, then presences
																													// between presence_begin and presence_end, and
																													// finally the account JID. Phone contacts are cached
																													// first so they are part of the roster count.
																													LoadPhoneContacts(false);
																					        			   			
																													// items counts what was actually written; with three
																													// cached entries the end marker reads items='3'.
																													int items = 0;
																													ui_socket.Write("<roster_begin type='result'/>");
																													semaphore.Wait();
																													Set<String> keyset = _roster.keySet();
																													Iterator<String> iter = keyset.iterator();
																													while (iter.hasNext())
																													{
																														String key = iter.next();
																														String buddy = _roster.get(key); 
																														ui_socket.Write(buddy);
																														items++;
																													}
																													semaphore.Signal();
																													ui_socket.Write("<roster_end type='result' items='" + items + "'/>"); 
    																	        			  	
																													// items is reset here but not sent for messages; the
																													// UI gets the queued message stanzas without a
																													// count.
																													items = 0;
																													semaphore.Wait();
																													keyset = _messages.keySet();
																													iter = keyset.iterator();
																													while (iter.hasNext())
																													{
																														String from = iter.next();
																														String message = _messages.get(from);
																														ui_socket.Write(message);
																														items++;
																													}
																													// Clearing inside the same lock as the dump delivers
																													// each queued stanza once; from here on, messages go
																													// straight to the attached UI.
																													_messages.clear();
																													semaphore.Signal();
																													// Message and presence notifications are removed
																													// because the UI now holds their content.
																													clearNotifications();
													    													
																													items = 0;
																													// The begin and end markers reuse the presence
																													// callbacks, so the UI sees the same framing as a
																													// pushed presence set.
																													onXMPPPresenceBegin();
																													semaphore.Wait();
																													keyset = _presence.keySet();
																													iter = keyset.iterator();
																													while (iter.hasNext())
																													{
																														String from = iter.next();
																														String presence = _presence.get(from);                           												   
																														ui_socket.Write(presence);
																														items++;
																													}
																													semaphore.Signal();
																													onXMPPPresenceEnd(items);		
																													// The account's bare JID is sent escaped, last,
																													// after every list.
																													ui_socket.Write("<my_jid jid='" + FastXml.xmlEscape(xmpp.prefs.username+"@"+xmpp.prefs.realm) + "'/>");
																												}
																											}
																										}
																										else
																											if (name.equals("get_roster"))
																											{
																												xmpp.Write(" "); // Send "Keep alive" request to sockets
																												
																												if (ui_socket != null)
																												{
																													// Check state. We respond only if we are in "ESTABLISHED" state
																													if (xmpp.GetState() < XMPPConnection.ROSTER_LOADED)
																													{
																														ui_socket.Write("<roster_not_ready state='" + xmpp.GetState() + "'/>");
																													}
																													else
																													{
																														// Roster-only variant of the full dump: no pending
																														// call, messages or presences.
																														LoadPhoneContacts(false);    				        						   			
																														int items = 0;
																														ui_socket.Write("<roster_begin type='result'/>");
																														semaphore.Wait();
																														Set<String> keyset = _roster.keySet();
																														Iterator<String> iter = keyset.iterator();
																														while (iter.hasNext()) 
																														{
																															String key = iter.next();
																															String buddy = _roster.get(key); 
																															ui_socket.Write(buddy);
																															items++;
																														}
																														semaphore.Signal();
																														ui_socket.Write("<roster_end type='result' items='" + items + "'/>");	
																													}
																												}
																											}
																											else
                       																									if (name.equals("get_presence")) 
                       																									{		    				        						   			
                       							    				        						if (ui_socket != null)
                       							    				        						{
	                       							    				        					if (xmpp.GetState() < XMPPConnection.ROSTER_LOADED)
	                       							    				        					{
	                       							    				        						ui_socket.Write("<presence_not_ready state='" + xmpp.GetState() + "'/>");
	                       							    				        					}
	                       							    				        					else
	                       							    				        					{
	                       							    				        						// Presence-only variant, framed the same way as in
	                       							    				        						// the full dump.
	                       							    				        						int items = 0;
	                       							    				        						onXMPPPresenceBegin();
		    					    				        							semaphore.Wait();
		    																				Set<String> presenceset = _presence.keySet();
		    																				Iterator<String> iter = presenceset.iterator();
		    																				while (iter.hasNext()) 
		    																				{
	                       							    				        							String from = iter.next();
		    					    															    	String presence = _presence.get(from);                           												   
		    					    															    	ui_socket.Write(presence);
		    															    				   		items++;
		    																				}
		    					    						    								semaphore.Signal();
	                       							    				        						onXMPPPresenceEnd(items);		
	                       							    				        					}
                       							    				        				}                       							    				        							
                       																									}
                       																									else if (name.equals("get_my_vcard"))
                                                                                                    					{
                                                                                                    						// Asks the server for the account's own vCard; the
                                                                                                    						// reply reaches the UI through onXMPPvCard.
                                                                                                    						xmpp.SendGetIQTo("<vCard xmlns='vcard-temp'/>", FastXml.xmlEscape(xmpp.prefs.username+"@"+xmpp.prefs.realm)); 
                                                                                                    					}
                                                                                                    					else if (name.equals("send_file_ibb"))
                                                                                                    					{
                                                                                                    						// The UI names the recipient, a file path and a
                                                                                                    						// description; acceptance, progress and the final
                                                                                                    						// result come back through the file-transfer
                                                                                                    						// callbacks below.
                                                                                                    						jid = XML.attr("jid");
                                                                                                    						String file = XML.attr("file");
                                                                                                    						String desc = XML.attr("desc");
                                                                                                    						filetransfer.SendIBB(jid,file,desc);
                                                                                                    					}
																					   
	
	}
		
	/**
	 * Tells the UI the stream is up, then configures STUN and TURN on the engine for call media.
	 */
	public void onXMPPConnectionEstablished()
	{		
		String event = "<connected type='established'/>";
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);	
		SetupSTUN();
	}
	
	public void onXMPPCannotOpen(String Host, String Port)
	{
		// Inform UI about the event
		if (ui_socket != null)
		{
			String event = "<cannot_connect type='cannot_open' host='" + Host + "' port='" + Port + "'/>";
			if (ui_socket != null)
				ui_socket.Write(event.getBytes(),event.getBytes().length);		
		}		
	}
	
	public void onXMPPCannotStartSSL()
	{
		// Inform UI about the event
		if (ui_socket != null)
		{
			String event = "<cannot_connect type='cannot_start_ssl'/>";
			if (ui_socket != null)
				ui_socket.Write(event.getBytes(),event.getBytes().length);		
		}		
	}
	
	public void onXMPPConnectionReadError(int Error)
	{
		// A read error ends the session, so the ongoing login notification is removed as well.
		mNotificationManager.cancel(APP_LOGIN_NOTIFICATION);
		
	    // Inform UI about the event
		if (ui_socket != null)
		{
			String event = "<disconnected type='read_error'/>";
			if (ui_socket != null)
				ui_socket.Write(event.getBytes(),event.getBytes().length);		
		}		
	}
	
	public void onXMPPMalformedXML(String XML)
	{
		// Inform UI about the event
		if (ui_socket != null)
		{
			String event = "<disconnected type='malformed_stanza'/>";
			if (ui_socket != null)
				ui_socket.Write(event.getBytes(),event.getBytes().length);		
		}		
	}
	
	public void onXMPPStreamError(String Stanza)
	{		
		// Inform UI about the event
		if (ui_socket != null)
		{
			String event = "<disconnected type='stream_error'/>";
			if (ui_socket != null)
				ui_socket.Write(event.getBytes(),event.getBytes().length);		
		}		
	}

	/**
	 * Login succeeded: raises the ongoing notification showing user@realm, then reports the chosen
	 * mechanism to the UI.
	 */
	public void onXMPPAuthorized(String SelectedMechanism)
	{
		// Inform UI about the event
		createNotification(APP_LOGIN_NOTIFICATION,R.drawable.bridano26,"Bridano", xmpp.prefs.username + "@" + xmpp.prefs.realm, null, Intent.FLAG_ACTIVITY_NEW_TASK);
		
	 	if (ui_socket != null)
		{
			String event = "<authorized mechanism='" + SelectedMechanism + "'/>";
			if (ui_socket != null)
				ui_socket.Write(event.getBytes(),event.getBytes().length);		
		}		
	}
	
	public void onXMPPAuthFailed(String SelectedMechanism)
	{		
		// Failed authentication removes the login notification so the status bar no longer shows
		// the account as logged in.
		mNotificationManager.cancel(APP_LOGIN_NOTIFICATION);
		
		// Inform UI about the event
		if (ui_socket != null)
		{
			String event = "<authorization_failed mechanism='" + SelectedMechanism + "'/>";
			if (ui_socket != null)
				ui_socket.Write(event.getBytes(),event.getBytes().length);		
		}
	}
	
	public void onXMPPNewStream()
	{	
		// A new stream starts a fresh session: all three caches and the notifications are cleared
		// and the starred set is reloaded, all under the lock.
		semaphore.Wait();
		_roster.clear();
		_presence.clear();
		_messages.clear();
		clearNotifications();
		loadStarrs();
		semaphore.Signal();
		
		// Inform UI about the event
		if (ui_socket != null)
		{
			// Phone contacts are pushed only when a UI is attached; otherwise they return to the
			// cache on the next roster request through LoadPhoneContacts(false).
			String event = "<new_stream/>";
			if (ui_socket != null)
				ui_socket.Write(event.getBytes(),event.getBytes().length);		
		
			// Send phone contact list to GUI
			LoadPhoneContacts(true);			
		}						
	}
	
	public void onXMPPRosterItem(FastXml Item, String iq_type)
	{
		// Caches the item by JID, replacing any older one, and forwards it to the UI.
		String item = Item.toString();
		String jid = Item.attr("jid");
		String subscription = Item.attr("subscription");
		semaphore.Wait();
		_roster.put(jid,item);
		semaphore.Signal();
		
		// Inform UI about the event
		if (ui_socket != null)		
			ui_socket.Write(item.getBytes(),item.getBytes().length);		
		
		// Send presence to GUI if this is ROSTER PUSH
		if (iq_type.equals("set") && (subscription.equals("to") || subscription.equals("both")))
		{
			// On a roster push that gives presence visibility (subscription to or both), cached
			// presences for that contact are resent. Keys are full JIDs, so the bare jid is
			// matched as a substring: "a@x" finds "a@x/home".
			semaphore.Wait();
			Set<String> keyset = _presence.keySet();
			Iterator<String> iter = keyset.iterator();
			int count=0;
			while (iter.hasNext())
			{
				String key = iter.next();
				if (key.indexOf(jid) > -1)
				{
					if (ui_socket != null)
						ui_socket.Write(_presence.get(key));
					count++;
				}
			}
			semaphore.Signal();			
		}	
	}
	
	public void onXMPPRosterBegin(String Type)
	{
		String event = "<roster_begin type='" + Type + "'/>";
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);		
	}
	
	public void onXMPPRosterEnd(String Type, int TotalItems)
	{
		String event = "<roster_end type='" + Type + "' items='" + TotalItems + "'/>";
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);		
	}
	
	public void onXMPPPresence(FastXml Presence)
	{	
		// Caches, forwards, answers automatically where needed, then notifies; subscribe and other
		// typed presences are forwarded but never cached.
		String presence = Presence.toString();		
		String from = Presence.attr("from");
		String type = Presence.attr("type");
		
		// Update presence list
		semaphore.Wait();
		if (type.equals("unavailable"))
			_presence.remove(from);
		else 
			if (type.equals(""))
				_presence.put(from,presence);
		semaphore.Signal();
		
		// Inform UI about the event
		if (ui_socket != null)
			ui_socket.Write(presence.getBytes(),presence.getBytes().length);		

		// Automatically respond to service invitations
		if ((from.indexOf(TELNOBEX_SERVICE) == 0) && (type.equals("subscribe")))
		{
			String f = from;
			int i = from.indexOf("/");
			if (i > 0)
				f = from.substring(0,i);
			xmpp.Write("<presence to='" + f + "' type='subscribed'/>");
		}
		// A transport asking to subscribe is granted and asked back in one write; a transport
		// coming online vibrates and plays its own sound, each following the account's
		// preferences.
		if ((from.indexOf(TRANSPORT_DOMAIN) > -1) && (from.indexOf("@") == -1))
		{
			// Special presence from transport
			if (type.equals("subscribe"))
			{
				String f = from;
				int i = from.indexOf("/");
				if (i > 0)
					f = from.substring(0,i);
				String cmd = "<presence to='" + f + "' type='subscribed'/>";
				cmd += "<presence to='" + f + "' type='subscribe'/>";
				xmpp.Write(cmd);
			}
			else
				if (type.equals(""))
				{
					// Play a sound notification when user is online
					if (xmpp.prefs.vibrate) play.vibrator.vibrate(vibro_sequence_notification,-1);
					// Each else binds to the nearest if, so exactly one sound is chosen by the JID
					// prefix, and a transport with none of the four prefixes plays nothing.
					if (xmpp.prefs.play) 
						if (from.indexOf(MSN_TRANSPORT_JID) == 0)
							play.Play(R.raw.msn);
							else
								if (from.indexOf(YAHOO_TRANSPORT_JID)==0)
									play.Play(R.raw.yahoo);
									else
										if (from.indexOf(AIM_TRANSPORT_JID)==0)									
											play.Play(R.raw.aim);
											else
												if (from.indexOf(ICQ_TRANSPORT_JID)==0)											
													play.Play(R.raw.icq);
				}	
		}
		else
			if (enable_notifications)
			{
				// Other contacts notify only while no UI is showing: an invitation always
				// notifies, an availability change only for starred bare JIDs.
				if (type.equals("subscribe"))
				{					
					String f = from;
					int i = from.indexOf("/");
					if (i > 0) f = from.substring(0,i);
					// The contact type is derived from the full JID, and the icon name that
					// RosterItem returns is resolved as a drawable in the app's package;
					// getIdentifier gives 0 when no drawable has that name.
					RosterItem.ContactTypes ctype = RosterItem.GetJIDType(from);
					RosterItem item = new RosterItem(f, ctype, "", RosterItem.PresenceTypes.offline, "");
			    	createNotification(APP_PRESENCE_NOTIFICATION, getResources().getIdentifier(item.GetIcon(),"drawable","com.bridano"), f, "Incoming invitation", f, PendingIntent.FLAG_ONE_SHOT);
				}
				else 
					if (type.equals("") || (type.equals("unavailable")))
					{					
						String f = from;
						int i = from.indexOf("/");
						if (i > 0)
							f = from.substring(0,i);
						
						if (_starr.contains(f))
						{	
							// show and status are read from the presence children to build the
							// icon and the "presence : status" text.
							String status = Presence.child("status").text();	
							String show = Presence.child("show").text();
							RosterItem.PresenceTypes stype = RosterItem.TranslatePresenceType(show);
							RosterItem.ContactTypes ctype = RosterItem.GetJIDType(from);
							RosterItem item = new RosterItem(f, ctype, "", stype, status);
					    	createNotification(APP_PRESENCE_NOTIFICATION, getResources().getIdentifier(item.GetIcon(),"drawable","com.bridano"), f, item.GetPresenceTypeText() + " : " + status, f, PendingIntent.FLAG_ONE_SHOT);
						}
					}				
			}
	}
	
	/**
	 * In-band file data carried in a message goes to the file transfer; any other message is
	 * forwarded to the UI or queued, then may notify.
	 */
	public void onXMPPMessage(FastXml MSG)
	{
		String from = MSG.attr("from");
		String msg = MSG.toString();
		String text = MSG.child("body").text();
		FastXml data = MSG.child("data");
		
		if (data.attr("xmlns").equals("http://jabber.org/protocol/ibb"))
		{	
			onXMPPDataIBB(data,from,MSG.attr("to"),MSG.attr("type"),MSG.attr("id"));
		}
		else
		{
			// Messages are queued and titled by bare JID, so every resource of a contact shares
			// one queue entry and one notification.
			int i = from.indexOf("/");
			if (i > 0)
				from = from.substring(0,i);
			
			{
				// Inform UI about the event
				if (ui_socket != null)
					ui_socket.Write(msg.getBytes(),msg.getBytes().length);		
				else
				{
					// Save message in queue if there is no UI connected
					semaphore.Wait();
					// Concatenation keeps the order: two queued stanzas m1 and m2 from the same
					// contact are stored as "m1m2" and written to the UI in one piece.
					String m = _messages.get(from);
					if (m == null)
						_messages.put(from, msg);
					else
						_messages.put(from, m + msg);
					semaphore.Signal();				
				}
				
				// Generate typing and message notifications
				if (enable_notifications)
				{
					// Typing and message notifications share the title, so they share one system
					// id, and a later message replaces the typing note.
					if (MSG.child("composing").attr("xmlns").equals("http://jabber.org/protocol/chatstates")) 
				    	createNotification(APP_TYPING_NOTIFICATION,R.drawable.message,from,"... is typing", from, PendingIntent.FLAG_ONE_SHOT);
					
					if (text.length() > 0)  
						createNotification(APP_MESSAGE_NOTIFICATION,R.drawable.message,from,text, from, PendingIntent.FLAG_ONE_SHOT);
				}
			}
		}
	}
	
	public void onXMPPGTalk2VoIP(FastXml MSG)
	{		
		// Forwards the raw stanza, then reacts to the text of its telnobex body.
		String from = MSG.attr("from");
		String msg = MSG.toString();
		String text = MSG.child("telnobex").child("body").text();
		
		// Inform UI about the event
		if (ui_socket != null)		
			ui_socket.Write(msg.getBytes(),msg.getBytes().length);		
	
		if (text.indexOf("setmobile_response") > -1)
		{
			// The reply is split on spaces, and fields 1 to 4 are base64-decoded into the four
			// address lists; with fewer than five fields the lists keep their old values. Either
			// way the page is requested next.
			String[] setmobile_response = text.split(" ");
			if (setmobile_response.length >= 5)
			{
				LIST_OF_ADDRESS_PAGES = Base64.decodeToString(setmobile_response[1]);
				LIST_OF_XMPP_ADDRESSES = Base64.decodeToString(setmobile_response[2]);
				LIST_OF_STUN_ADDRESSES = Base64.decodeToString(setmobile_response[3]);
				LIST_OF_TURN_ADDRESSES = Base64.decodeToString(setmobile_response[4]);				
			}																									

			xmpp.SendTelnoBex("mypage");
		}		
		else if (text.indexOf("ErrorNotRegistered") > -1)    // error responses from the transports
		{			
	    	// A transport reporting ErrorNotRegistered is logged in again, but only if it is still
	    	// enabled in the preferences.
	    	if (from.indexOf(MSN_TRANSPORT_JID) > -1)		{ if (xmpp.prefs.msn_enable) MSNLogin(); }      					
	    	if (from.indexOf(YAHOO_TRANSPORT_JID) > -1)		{ if (xmpp.prefs.yahoo_enable) YAHOOLogin(); }
	    	if (from.indexOf(AIM_TRANSPORT_JID) > -1)		{ if (xmpp.prefs.aim_enable) AIMLogin(); }
	    	if (from.indexOf(ICQ_TRANSPORT_JID) > -1)		{ if (xmpp.prefs.icq_enable) ICQLogin(); }	    		    				                         					    					
		}		
	}
	
	public void onXMPPWrongSettings()
	{
		String event = "<wrong_settings/>";
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);		
	}
	
	public void onXMPPvCard(FastXml vCard)
	{
		// The vCard body is rewrapped in a vCard element that carries the sender's JID for the UI.
		String from = vCard.attr("from");
		
		String body = vCard.body();	
		String event = "<vCard from='" + from + "'>" + body + "</vCard>";
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);		
	}
	
	public void onXMPPJingleSession(FastXml Session, String From, String To, String Type, String ID)
	{
		// Jingle session stanzas go to the call manager, which reports back through the call
		// callbacks below.
		jungle.OnSession(Session, ID, From, To);
	}
	
	public void onXMPPPresenceBegin()
	{
		String event = "<presence_begin/>";
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);		
	}
	
	public void onXMPPPresenceEnd(int TotalItems)
	{
		String event = "<presence_end items='" + TotalItems + "'/>";
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);		
	}	
		
	/**
	 * Runs once the session is usable: adds and subscribes to the service contact, requests the
	 * own vCard, registers the phone number, logs into each enabled transport and tells the UI the
	 * account JID.
	 */
	public void onXMPPReady()
	{
		// Add the service contact and subscribe to it
		xmpp.SendSetIQ("<query xmlns='jabber:iq:roster'><item jid='" + TELNOBEX_SERVICE + "' /></query>");		
		xmpp.Write("<presence to='"+TELNOBEX_SERVICE+"' type='subscribe'/>");
	
		// Send a request to collect my own vCard
		xmpp.SendGetIQTo("<vCard xmlns='vcard-temp'/>", FastXml.xmlEscape(xmpp.prefs.username+"@"+xmpp.prefs.realm));
		
		// Register the phone number with the service
		xmpp.SendTelnoBex("SETMOBILE " + xmpp.prefs.phonenumber + " ANDROID_HAS_NO_COOKIE");
		
		if (xmpp.prefs.msn_enable) MSNLogin(); 	    	
    	if (xmpp.prefs.yahoo_enable) YAHOOLogin();
    	if (xmpp.prefs.aim_enable) AIMLogin();
    	if (xmpp.prefs.icq_enable) ICQLogin();    	
    	    	
    	if (ui_socket != null) 
    		ui_socket.Write("<my_jid jid='" + FastXml.xmlEscape(xmpp.prefs.username+"@"+xmpp.prefs.realm) + "'/>");		
	}
	
	public void onIncomingCall(String session_id, String from)
	{
		String event = "<incoming_call id='" + session_id + "' from='" + from + "'/>"; 
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);		  
		
		// Remember the call
		DisableScreenOFF();
		// The session id is remembered for the screen-off receiver and for get_incoming_call, and
		// the caller for rebuilding the incoming_call event.
		active_call  = session_id;
		active_call_from = from;
		
		// Inform user about he incoming call
		if (enable_notifications)
		{	
			// The call notification rings and vibrates only when no UI is attached, and it is
			// titled by the caller's full JID.
			String barejid = RosterItem.GetJID(from);
			createNotification(APP_CALL_NOTIFICATION,R.drawable.call,from,"Incoming call from: " + barejid, from, PendingIntent.FLAG_ONE_SHOT);
		}
	}
	
	public void onIncomingAccepted(String session_id, String from)
	{
		String event = "<incoming_call_accepted id='" + session_id + "' from='" + from + "'/>"; 
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);	
		
		// The ring started by createNotification is stopped on acceptance and on each later
		// outcome of the call.
		play.Stop(R.raw.ring);
	}
	
	public void onOutgoingAccepted(String session_id, String to)
	{	
		String event = "<outgoing_call_accepted id='" + session_id + "' to='" + to + "'/>"; 
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);		
	}	
	
	public void onOutgoingCall(String session_id, String to)
	{
		String event = "<outgoing_call id='" + session_id + "' to='" + to + "'/>"; 
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);		
		
		DisableScreenOFF();
		// Outgoing calls set only the session id; active_call_from keeps the last caller.
		active_call  = session_id;
	}
	
	public void onIncomingEstablished(String session_id, String from)
	{
		String event = "<incoming_call_established id='" + session_id + "' from='" + from + "'/>"; 
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);		
		
		play.Stop(R.raw.ring);
	}
	
	public void onOutgoingEstablished(String session_id, String to)
	{
		String event = "<outgoing_call_established id='" + session_id + "' from='" + to + "'/>"; 
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);						
	}	
	
	public void onReleasedCall(String session_id, String session_remote, String reason, int duration)
	{
		String event = "<released_call id='" + session_id + "' from='" + session_remote + "' reason='" + reason + "' duration='" + duration + "'/>"; 
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);		
	
		// A call that ended restores the saved screen timeout and clears the session id, so the
		// screen-off receiver no longer terminates anything.
		EnableScreenOFF();
		active_call = "";
				
		// Refresh MyPage if the gateway domain was involved in the call
		if (session_remote.indexOf(TELNOBEX_DOMAIN) > -1)
			xmpp.SendTelnoBex("MYPAGE");
		
		play.Stop(R.raw.ring);
	}

	public void onInterrupt(String session_id, String from)
	{
		String event = "<interrupted_call id='" + session_id + "' from='" + from + "'/>"; 
		if (ui_socket != null)
			ui_socket.Write(event.getBytes(),event.getBytes().length);		
	
		// An interrupted call is cleaned up the same way as a released one, without the page
		// refresh.
		EnableScreenOFF();
		active_call = "";
		play.Stop(R.raw.ring);
	}
	
	
	/**
	 * IQ helpers for the file transfer and call manager; each escapes the destination before
	 * handing it to the connection.
	 */
	public void IQSendResult(String id, String to)
	{
		xmpp.SendResultIQTo(FastXml.xmlEscape(to), id); // also escape it 1:1
	}
	
	public void IQSendResult(String id, String to, String body)
	{
		xmpp.SendResultIQTo(FastXml.xmlEscape(to), id, body); // also escape it 1:1
	}

	public void IQSendSet(String to, String body)
	{
		xmpp.SendSetIQTo(body, FastXml.xmlEscape(to)); // also escape it 1:1
	}
	
	public void IQSendSet(String to, String id, String body, IQResultCallback CB)
	{
		// Writes the IQ with the caller's id and then registers CB under that id in xmpp.results,
		// so the reply carrying the same id can be routed to it.
		xmpp.Write("<iq to='"+FastXml.xmlEscape(to)+"' id='"+id+"' type='set'>"+body+"</iq>");
		xmpp.results.put(id, CB);		 
	}
	
	public void IQSendError(String id, String to)
	{
		xmpp.Write("<iq to='"+FastXml.xmlEscape(to)+"' id='"+FastXml.xmlEscape(id)+"' type='error'/>");
	}
	
	public String GetFullJID()
	{
		return xmpp.my_full_jid;
	}
	
	public ZConnection GetNetworkConnection()
	{
		return Netcon;
	}
	
	public Context getContext()
	{
		return this;
	}
	
	/**
	 * Tells the UI about the offer with escaped attributes, then notifies under the sender's bare
	 * JID using the message kind.
	 */
	public void onFTIncoming(String sid, String from, String name, long proposed_length, String desc)
	{
		String event = "<incoming_file sid='" + sid + "'"
					 + " from='" + FastXml.xmlEscape(from) + "'"
					 + " name='" + FastXml.xmlEscape(name) + "'"
					 + " size='" + proposed_length + "'"
					 + " desc='" + FastXml.xmlEscape(desc) + "'"
					 + "/>";
		
		if (ui_socket != null)
			ui_socket.Write(event);
		
		if (enable_notifications)
		{
			// Titled by bare JID, so a file offer shares its notification with that contact's
			// messages.
			String barejid = RosterItem.GetJID(from);
			createNotification(APP_MESSAGE_NOTIFICATION,R.drawable.file,barejid,"File: " + name, from, PendingIntent.FLAG_ONE_SHOT);
		}
	}
	
	public void onFTIncomingAccepted(String sid, String from, String name)
	{
		
	}

	/**
	 * Reports the accepted outgoing file and notifies under the recipient's bare JID.
	 */
	public void onFTOutgoingAccepted(String sid, String to, String name, long Size)
	{
		String event = "<outgoing_file_accepted sid='" + sid + "'"
					 + " to='" + FastXml.xmlEscape(to) + "'"
					 + " name='" + FastXml.xmlEscape(name) + "'"
					 + " size='" + Size + "'"
					 + "/>";
		
		if (ui_socket != null)
			ui_socket.Write(event);
		
		if (enable_notifications)
		{
			String barejid = RosterItem.GetJID(to);
			createNotification(APP_MESSAGE_NOTIFICATION,R.drawable.file,barejid,"File: " + name, to, PendingIntent.FLAG_ONE_SHOT);
		}		
	}

	/**
	 * Only informs the UI; an outgoing offer raises no notification.
	 */
	public void onFTOutgoing(String sid, String to, String name, long Size, String desc)
	{
		String event = "<outgoing_file sid='" + sid + "'"
					 + " to='" + FastXml.xmlEscape(to) + "'"
					 + " name='" + FastXml.xmlEscape(name) + "'"
					 + " size='" + Size + "'"
					 + " desc='" + FastXml.xmlEscape(desc) + "'"
					 + "/>";
		
		if (ui_socket != null)
			ui_socket.Write(event);		
	}
	
	/**
	 * Reports progress to the UI and updates the per-contact progress notification.
	 */
	public void onFTProgress(String sid, String from, String name, long Size, long tx_rx_size)
	{
		String event = "<progress_file sid='" + sid + "'"
					 + " from='" + FastXml.xmlEscape(from) + "'"
					 + " name='" + FastXml.xmlEscape(name) + "'"
					 + " size='" + Size + "'"
					 + " tx_rx_size='" + tx_rx_size + "'"
					 + "/>";
		
		if (ui_socket != null)
			ui_socket.Write(event);				
		
		if (enable_notifications)
		{
			String barejid = RosterItem.GetJID(from);
			// Multiplying before dividing keeps whole-percent precision: 512 of 2048 bytes gives
			// 51200 / 2048 = 25.
			int progress = (int) (100 * tx_rx_size / Size);
			createNotification(APP_PROGRESS_NOTIFICATION,R.drawable.file,barejid,progress + "% " + name, from, PendingIntent.FLAG_ONE_SHOT);
		}				
	}
	
	/**
	 * Reports the end of a transfer and rewrites the progress notification with the outcome.
	 */
	public void onFTFinished(String sid, String from, String name, int reason, long tx_rx_size, String direction)
	{
		String event = "<finished_file sid='" + sid + "'"
					 + " from='" + FastXml.xmlEscape(from) + "'"
					 + " name='" + FastXml.xmlEscape(name) + "'"
					 + " tx_rx_size='" + tx_rx_size + "'"
					 + " reason='" + reason + "'" 
					 + " direction='" + direction + "'"
					 + "/>";
		
		if (ui_socket != null)
			ui_socket.Write(event);	
		
		if (enable_notifications)
		{
			String barejid = RosterItem.GetJID(from);
			
			// Only the three known reasons produce a notification; any other reason code leaves
			// the last progress text in place.
			if (reason == XMPPFileTransfer.FT_SUCCESS)
				createNotification(APP_PROGRESS_NOTIFICATION,R.drawable.file,barejid,"100% " + name, from, PendingIntent.FLAG_ONE_SHOT);
			else if (reason == XMPPFileTransfer.FT_CANCELLED)
				createNotification(APP_PROGRESS_NOTIFICATION,R.drawable.file,barejid,"CANCELLED " + name, from, PendingIntent.FLAG_ONE_SHOT);
			else if (reason == XMPPFileTransfer.FT_FAILED)
				createNotification(APP_PROGRESS_NOTIFICATION,R.drawable.file,barejid,"FAILED " + name, from, PendingIntent.FLAG_ONE_SHOT);
		}		
		
	}
	
	/**
	 * Reads under the lock and returns null for a JID that is not cached.
	 */
	public String getRosterItem(String BareJID)
	{
		String item;
		
		semaphore.Wait();
		item = _roster.get(BareJID);
		semaphore.Signal();
		
		return item;		
	}
	
	public void onXMPPSessionInitiation(FastXml SI, String From, String To, String Type, String ID)
	{
		filetransfer.onSI(SI,From, To, Type, ID);		
	}
	
	public void onXMPPOpenIBB(FastXml Open, String From, String To, String Type, String ID)
	{
		filetransfer.onOpenIBB(Open,From, To, Type, ID);		
	}

	public void onXMPPCloseIBB(FastXml Close, String From, String To, String Type, String ID)
	{
		filetransfer.onCloseIBB(Close,From, To, Type, ID);		
	}

	public void onXMPPDataIBB(FastXml Data, String From, String To, String Type, String ID)
	{
		filetransfer.onDataIBB(Data,From, To, Type, ID);		
	}	
	
	/**
	 * Builds and posts one status-bar notification, plays the sound that fits its kind when no UI
	 * is attached, and maps the kind to a system id.
	 */
	public void createNotification(int notif_id, int icon, String title, String text, String data, int flags) 
	{		
		// With null data the intent keeps the extras of the previous notification.
		if (data != null) 
		{
			mNotifyBridano.putExtra("data", data);
			mNotifyBridano.putExtra("type", notif_id);
		}
		
		Notification mNotification = new Notification(icon, text, ZTime.GetMillis());
			        
		int id = notif_id;	
		
		// Sound notifications
		if (ui_socket == null)
		{
			// With no UI attached, presence and message kinds play the message sound and vibrate,
			// each according to the preferences.
			if ((notif_id == APP_PRESENCE_NOTIFICATION) || (notif_id == APP_MESSAGE_NOTIFICATION))
			{
				if (xmpp.prefs.play) play.Play(R.raw.message);
				if (xmpp.prefs.vibrate) play.vibrator.vibrate(vibro_sequence_notification, -1);
			}
		}
		
		if (ui_socket == null)
		{
			// A call with no UI attached rings and vibrates regardless of the preferences; the
			// ring keeps going until a call callback or a UI request stops it.
			if (notif_id == APP_CALL_NOTIFICATION)
			{
				play.Play(R.raw.ring,true);
				play.vibrator.vibrate(vibro_sequence_call, -1);
			}
		}		
		
		// Tackle Notification ID	
		if ((notif_id == APP_MESSAGE_NOTIFICATION) || (notif_id == APP_PRESENCE_NOTIFICATION) || 
			(notif_id == APP_TYPING_NOTIFICATION) || (notif_id == APP_CALL_NOTIFICATION) || (notif_id == APP_PROGRESS_NOTIFICATION))
		{
			// One id per title across the five per-contact kinds: the first message from "a@x"
			// gets 100, a later typing note from "a@x" reuses 100, and "b@y" then gets 101.
			if (_notifications.containsKey(title))
			{
				id = _notifications.get(title);
			}
			else
			{
				id = notif_counter;
				_notifications.put(title,id);
				notif_counter++;
			}
		}
		else if (notif_id == APP_LOGIN_NOTIFICATION) 
			{ id = notif_id; mNotification.flags |= Notification.FLAG_ONGOING_EVENT; }
		
		
		// Using the current time as request code gives each notification its own PendingIntent, so
		// the extras set above are not overwritten by a later notification.
		mNotification.setLatestEventInfo(this, title, text, PendingIntent.getActivity(this,
				(int) ZTime.GetMillis(), mNotifyBridano, flags));
		
		// Reusing an id replaces that notification in place instead of adding another.
		mNotificationManager.notify(id, mNotification);
	}
	
	/**
	 * Cancels every per-title notification and forgets the titles; the login notification is not
	 * in the map and stays, and notif_counter is not reset, so later ids keep growing.
	 */
	public void clearNotifications()
	{
		String from;
		Set<String> keys = _notifications.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext())
		{
		    from = iter.next(); 
			mNotificationManager.cancel(_notifications.get(from).intValue());
		}
		_notifications.clear();
	}
	
	/**
	 * Replaces the starred set with the space-separated list saved under "Starrs": "a@x b@y" gives
	 * {a@x, b@y}, an empty value gives an empty set, and two spaces in a row add an empty string.
	 */
	public void loadStarrs()
	{
	    SharedPreferences  preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
	    
	    // Restore previously stored data
	    _starr.clear();
	    String Starrs = preferences.getString("Starrs","");
		int i; 
	    while ((i = Starrs.indexOf(" ")) > -1)
	    {
	    	String Starr = Starrs.substring(0,i);
	    	_starr.add(Starr);
       	 	Starrs = Starrs.substring(i+1);
	    }
	    
	    if (Starrs.length() > 0)
	    	_starr.add(Starrs);
	}	
	
	public void SetupSTUN()
	{
   	int[] res = new int[2];
	
   	// Probes the STUN server, then sets it and a TURN server on the engine; the probe result in
   	// res is not read.
   	Netcon.ProbeSTUN(0, "stun.chatgate.example", "19302", res);
	Netcon.SetStun("stun.chatgate.example", "19302");				
	Netcon.SetTurn("stun.chatgate.example", "19222");
	}
	
    /**
     * Returns false for every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return false;
    }	
    
    /**
     * Saves the current screen-off timeout, keeping the old saved value if the read throws, then
     * writes a long timeout and sets end_button_behavior to 2, both in system settings.
     */
    public void DisableScreenOFF()
    {
    	try
    	{
    	this.screen_timeout = Settings.System.getInt(this.getContentResolver(), "screen_off_timeout");
    	}
    	catch (Throwable e) {;}
    	
    	Settings.System.putInt(this.getContentResolver(), "screen_off_timeout",4000000);
    	Settings.System.putInt(this.getContentResolver(), "end_button_behavior",2);    	    	
    }
    
    public void EnableScreenOFF()
    {
    		// Writes back the saved timeout, which is -1 if none was ever read, then rereads it so
    		// the saved value matches what the system now holds.
    		Settings.System.putInt(this.getContentResolver(), "screen_off_timeout",this.screen_timeout);
    		Settings.System.putInt(this.getContentResolver(), "end_button_behavior",2);
    		try 	{ this.screen_timeout = Settings.System.getInt(this.getContentResolver(), "screen_off_timeout"); }
    		catch (Throwable e) {;}
    }

    /**
     * Transport login in four steps: add the transport to the roster, subscribe to it, register
     * the escaped credentials with it, then send it an available presence.
     */
    public void MSNLogin()
    {
    	String cmd;
    	// The roster entry and subscription make the transport's own presence arrive, which
    	// onXMPPPresence answers and turns into a sound.
    	xmpp.SendSetIQ("<query xmlns='jabber:iq:roster'><item jid='" + MSN_TRANSPORT_JID + "'/></query>");
		xmpp.Write("<presence to='" + MSN_TRANSPORT_JID + "' type='subscribe'/>");
		cmd = "<query xmlns='jabber:iq:register'><username>" + FastXml.xmlEscape(xmpp.prefs.msn_username) +  "</username><password>" + FastXml.xmlEscape(xmpp.prefs.msn_password) + "</password></query>";
		xmpp.SendSetIQTo(cmd,MSN_TRANSPORT_JID);
		xmpp.Write("<presence to='"+MSN_TRANSPORT_JID+"' />");
    }
    /**
     * Same four steps for the second transport, with its own credentials.
     */
    public void YAHOOLogin()
    {
    	String cmd;
    	xmpp.SendSetIQ("<query xmlns='jabber:iq:roster'><item jid='" + YAHOO_TRANSPORT_JID + "'/></query>");
		xmpp.Write("<presence to='" + YAHOO_TRANSPORT_JID + "' type='subscribe'/>");
		cmd = "<query xmlns='jabber:iq:register'><username>" + FastXml.xmlEscape(xmpp.prefs.yahoo_username) +  "</username><password>" + FastXml.xmlEscape(xmpp.prefs.yahoo_password) + "</password></query>";		
		xmpp.SendSetIQTo(cmd,YAHOO_TRANSPORT_JID);
		xmpp.Write("<presence to='"+YAHOO_TRANSPORT_JID+"' />");
    }
    /**
     * Same four steps for the third transport.
     */
    public void AIMLogin()
    {
    	String cmd;
    	xmpp.SendSetIQ("<query xmlns='jabber:iq:roster'><item jid='" + AIM_TRANSPORT_JID + "'/></query>");
		xmpp.Write("<presence to='" + AIM_TRANSPORT_JID + "' type='subscribe'/>");
		cmd = "<query xmlns='jabber:iq:register'><username>" + FastXml.xmlEscape(xmpp.prefs.aim_username) +  "</username><password>" + FastXml.xmlEscape(xmpp.prefs.aim_password) + "</password></query>";	
		xmpp.SendSetIQTo(cmd,AIM_TRANSPORT_JID);
		xmpp.Write("<presence to='"+AIM_TRANSPORT_JID+"' />");		
    }
    /**
     * Same four steps for the fourth transport.
     */
    public void ICQLogin()
    {
    	String cmd;
    	xmpp.SendSetIQ("<query xmlns='jabber:iq:roster'><item jid='" + ICQ_TRANSPORT_JID + "'/></query>");
		xmpp.Write("<presence to='" + ICQ_TRANSPORT_JID + "' type='subscribe'/>");
		cmd = "<query xmlns='jabber:iq:register'><username>" + FastXml.xmlEscape(xmpp.prefs.icq_username) +  "</username><password>" + FastXml.xmlEscape(xmpp.prefs.icq_password) + "</password></query>";	
		xmpp.SendSetIQTo(cmd,ICQ_TRANSPORT_JID);
		xmpp.Write("<presence to='"+ICQ_TRANSPORT_JID+"' />");		
    }
    
    /**
     * Transport logout in the reverse order of login: unsubscribe, cancel the registration with a
     * remove query, then drop the transport from the roster.
     */
    public void MSNLogout()
    {
    	String cmd;    	
		xmpp.Write("<presence to='" + MSN_TRANSPORT_JID + "' type='unsubscribe'/>");
		cmd = "<query xmlns='jabber:iq:register'><remove/></query>";
		xmpp.SendSetIQTo(cmd,MSN_TRANSPORT_JID);
		xmpp.SendSetIQ("<query xmlns='jabber:iq:roster'><item jid='" + MSN_TRANSPORT_JID + "' subscription='remove'/></query>");	
    }
    public void YAHOOLogout()
    {
    	String cmd;    	
		xmpp.Write("<presence to='" + YAHOO_TRANSPORT_JID + "' type='unsubscribe'/>");
		cmd = "<query xmlns='jabber:iq:register'><remove/></query>";
		xmpp.SendSetIQTo(cmd,YAHOO_TRANSPORT_JID);
		xmpp.SendSetIQ("<query xmlns='jabber:iq:roster'><item jid='" + YAHOO_TRANSPORT_JID + "' subscription='remove'/></query>");
    }
    public void AIMLogout()
    {
    	String cmd;    	
		xmpp.Write("<presence to='" + AIM_TRANSPORT_JID + "' type='unsubscribe'/>");
		cmd = "<query xmlns='jabber:iq:register'><remove/></query>";
		xmpp.SendSetIQTo(cmd,AIM_TRANSPORT_JID);
		xmpp.SendSetIQ("<query xmlns='jabber:iq:roster'><item jid='" + AIM_TRANSPORT_JID + "' subscription='remove'/></query>");
    }
    public void ICQLogout()
    {
    	String cmd;    	
		xmpp.Write("<presence to='" + ICQ_TRANSPORT_JID + "' type='unsubscribe'/>");
		cmd = "<query xmlns='jabber:iq:register'><remove/></query>";
		xmpp.SendSetIQTo(cmd,ICQ_TRANSPORT_JID);
		xmpp.SendSetIQ("<query xmlns='jabber:iq:roster'><item jid='" + ICQ_TRANSPORT_JID + "' subscription='remove'/></query>");
    }
 }
