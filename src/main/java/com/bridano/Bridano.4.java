package com.bridano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.telnobex.FastXml;
import com.telnobex.TCPClientCallback;
import com.telnobex.TCPSocket;
import com.telnobex.ZTime;
import com.telnobex.ZTimerManager;
import com.telnobex.utils.Base64;
import com.telnobex.utils.Utils;
import com.bridano.RosterItem.ContactTypes;
import com.bridano.RosterItem.PresenceTypes;
import com.bridano.utils.SimpleSHA1;
import java.util.Vector;

public class Bridano extends Activity implements TCPClientCallback
{
	public static boolean ROSTER_LOADED      = false;
	public static boolean PRESENCE_LOADED    = false;
	
	static final  Handler  uiHandler = new Handler();

	static ChatManagerView chat_manager_view	= null;
	
	public static boolean     IN_CALL        	  	= false;
	public static String	  user_homepage 		= "https://www.im-host.example";
	
	public enum ViewTypes { CONTACTS, CHATS, SETTINGS, DIALER, SIP, ABOUT, CAMERA, FSBROWSER, PROGRESSBAR };
	ViewTypes CURRENT_VIEW;
	
	RosterDataListAdapter rosterModelViews[];
	
	ZTimerManager timers = new ZTimerManager();
	
	TCPSocket xmpp_service_socket	= null;
	
	int num_of_rosters = Language.ROSTER_NAMES.length;

	Roster roster = new Roster(this);
	
	SIPSettingsManager sipsettings_view = null;
	DialerView dialer_view = null;

	AlertDialog alertDialog = null;

	BubbleView contact_bubbles = null;
	BubbleView chat_bubbles = null;
	
	Toast toast = null;
	
	Menu menu = null;
	
	public RosterItem	active_call_item	= null;
	public String       active_call_barejid = "";
	public String       active_call_fulljid = "";
	public String 		active_call_session_id = "";
	
	public String 		incoming_call_session_id = "";
	
	public String	 username 		= "";
	public String	 password 		= "";
	
	public String	 my_jid 	    = "";
	
	public String	 my_vcard 	    = "";
	public String	 my_vcard_hash 	= "";
	
	public PlaySound play = null;
	
	public RosterItem	my_roster_item = new RosterItem();
	
	public boolean not_complete = false;
	public String  user_balance = "00.00";
	
	@Override
	public void onStanza(final FastXml   XML)
	{
		final String name = XML.name();
		if (not_complete)
		{
		}	
		else
		if (name.equals("iq"))
		{
			FastXml child = new FastXml();
			XML.nextChild(child);
		
			if (child.name().equals("telnobex"))
			{

				String msg = child.child("body").text();
				
				int i = msg.indexOf("*Your personal account page:*");
				if (i > -1) 
				{
					int j = msg.indexOf("\n", i);
					if (j < 0) j = msg.length();
					user_homepage = msg.substring(i + "*Your personal account page:*".length(), j).replaceAll("\\ ", ""); 
					
				}
				
				i = msg.indexOf("*Your balance:*");
				if (i > -1) 
				{
					int j = msg.indexOf("\n", i);
					if (j < 0) j = msg.length();
					user_balance = msg.substring(i + "*Your balance:*".length(), j);
					
					final Runnable ShowDialog = new Runnable()
					{
				           public void run() { 
				        	   	  dialer_view.setBalance(user_balance);
				           }
					};
					uiHandler.post(ShowDialog);
				}				
				
				i = msg.indexOf("get_sip_providers_processed");
				if (i > -1)
				{
					final String accounts[] = msg.split("\n");
					
					final Runnable ShowDialog = new Runnable()
					{
				           public void run() 
				           { 
				        	   sipsettings_view = new SIPSettingsManager(Bridano.this);
				        	   
				        	   for (int i = 1; i < accounts.length; i++)
				        	   {
					        	   Vector<String> params = Utils.strSplit(accounts[i], ";");
					        	   if (params.size() >= 10)
					        	   {
					        		   String id       = params.elementAt(0);
					        		   String username = params.elementAt(1);
					        		   String host     = params.elementAt(2);
					        		   String port     = params.elementAt(3);
					        		   String password = params.elementAt(4);
					        		   String enabled  = params.elementAt(5);
					        		   String prefix   = params.elementAt(6);
					        		   String register = params.elementAt(7);
					        		   String status   = params.elementAt(8);
					        		   String reason   = params.elementAt(9);
					        		   sipsettings_view.add(id, username,host,port,password,enabled,prefix,register,status,reason);
					        	   }
				            	}
				        	   switchView(ViewTypes.SIP);
				           }
					};
					uiHandler.post(ShowDialog);
				}
				
			}
		}
		else
		if (name.equals("roster_not_ready"))
		{
			 final Runnable ShowDialog = new Runnable(){
				   			  public void run() { 
				   				  if (alertDialog != null) alertDialog.dismiss();
				   				  if (toast != null) toast.cancel();
				   				  toast = Toast.makeText(Bridano.this, "Waiting for XMPPService to establish XMPP connection...", Toast.LENGTH_LONG);
								  toast.setGravity(Gravity.CENTER, 0, 0);
								  toast.show();
								  switchView(ViewTypes.PROGRESSBAR);
				           }
				};
			uiHandler.post(ShowDialog);
			
		}
		else
		if (name.equals("cannot_connect"))
		{
			 final Runnable ShowDialog = new Runnable(){
				   			  public void run() { 
				   				  if (toast != null) toast.cancel();
				   				  toast = Toast.makeText(Bridano.this, "Failed to establish connection to XMPP server, please check your settings!", Toast.LENGTH_LONG);
								  toast.setGravity(Gravity.CENTER, 0, 0);
								  toast.show();
								  switchView(ViewTypes.PROGRESSBAR);
				           }
				};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("authorization_failed"))
		{
			 final Runnable ShowDialog = new Runnable(){
				   			  public void run() { 
				   				  if (toast != null) toast.cancel();
				   				  toast = Toast.makeText(Bridano.this, "Authorization failed, please check your Username and Password!", Toast.LENGTH_LONG);
								  toast.setGravity(Gravity.CENTER, 0, 0);
								  toast.show();
								  switchView(ViewTypes.SETTINGS);
								  not_complete = true;
				           }
				};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("new_stream"))
		{
			for (int i = 0; i < num_of_rosters; i++)
			{
				if (rosterModelViews[i] != null)	rosterModelViews[i].clearIndexes();
			}
				
			roster.Wait();
			Roster._data.clear(); 
			roster.Signal();
			
			ROSTER_LOADED = false;
			PRESENCE_LOADED = false;
			final Runnable ShowDialog = new Runnable(){
  			  public void run() { 
  				  switchView(ViewTypes.PROGRESSBAR);
           }};
			uiHandler.post(ShowDialog);
			enforceRosterUpdate(true);
		}
		else
		if (name.equals("welcome"))
		{
			
			final Intent myintent = getIntent();
			final String myintent_data = myintent.getStringExtra ("data");
			final int  myintent_type = myintent.getIntExtra("type",-1);
			
			if (xmpp_service_socket != null) xmpp_service_socket.Write("<get_roster_and_presence/>");
			final Runnable ShowDialog = new Runnable() {     			       
				 public void run() 
				 { 
					  if (alertDialog != null) alertDialog.dismiss();
					  if (toast != null) toast.cancel();
					  
	    			  if (myintent_data != null)
					  {
						  if (myintent_type == 5)
							  switchView(ViewTypes.DIALER);
						  else
							  switchView(ViewTypes.CONTACTS);
					  }
					  else
					  { 
						  switchView(ViewTypes.PROGRESSBAR);
					  }				
				}  
			};
			uiHandler.post(ShowDialog); 
		}
		else
		if (name.equals("disconnected"))
		{
			final Runnable ShowDialog = new Runnable() {     			       
				 public void run() 
				 { 
					  if (alertDialog != null) alertDialog.dismiss();
					  if (toast != null) toast.cancel();
					  toast = Toast.makeText(Bridano.this, "Lost connection to XMPP Server!", Toast.LENGTH_SHORT);
					  toast.setGravity(Gravity.CENTER, 0, 0);
					  toast.show();
					  roster.Wait();
					  Roster._data.clear(); 
					  roster.Signal();
					  ROSTER_LOADED = false;
					  PRESENCE_LOADED = false;
					  switchView(ViewTypes.PROGRESSBAR);
				}  
			};
			uiHandler.post(ShowDialog); 
				
		}
		else
		if (name.equals("roster_begin"))
		{
			if (XML.attr("type").equals("result"))
			{
				final Runnable ShowDialog = new Runnable() {     			       
					 public void run() 
					 {  
						  toast = Toast.makeText(Bridano.this, "Retrieving roster...", Toast.LENGTH_SHORT);
						  toast.setGravity(Gravity.CENTER, 0, 0);
						  toast.show();
					}
				};
				uiHandler.post(ShowDialog);
			}
		}
		else
		if (name.equals("roster_end"))
		{
			ROSTER_LOADED = true;
			final String total = XML.attr("items");
			if (XML.attr("type").equals("result"))
			{
				final Runnable ShowDialog = new Runnable() {     			       
					 public void run() 
					 {  
						  if (toast != null) toast.cancel();
						  toast = Toast.makeText(Bridano.this, "Contacts received: " + total, Toast.LENGTH_SHORT);
						  toast.setGravity(Gravity.CENTER, 0, 0);
						  toast.show();
						  
						  final Intent myintent = getIntent();
						  if (myintent.getStringExtra("data") != null)
						  {
							  if (myintent.getIntExtra("type",-1) == 5)
								  switchView(ViewTypes.DIALER);
							  else
								  switchView(ViewTypes.CONTACTS);
						  }
						  else
						  {
							  switchView(ViewTypes.CONTACTS);
						  }
						  
						  if (menu != null) menu.setGroupEnabled(1, true);
						  UpdateMyStatusAndTitle(my_roster_item);
	           }};
				uiHandler.post(ShowDialog);
			}
			timers.getTimer("ROSTER").setTrigger(1000000);
		}
		else
		if (name.equals("presence_end"))
		{
			PRESENCE_LOADED = true;
			timers.getTimer("PRESENCE").setTrigger(2000000);
		}
		else
		if (name.equals("item"))
		{
			final String   jid  = XML.attr("jid").toLowerCase();
			final String   name2 = XML.attr("name");
			final String   subscription = XML.attr("subscription"); //Available values are: both, from, none, remove and to
			if (subscription.equals("remove"))
			{
				roster.Wait();
				roster.removeItem(jid);
				roster.Signal();
			}
			else
			{
				RosterItem item = (Roster._conflist.contains(jid) == true) ? 
						new RosterItem(jid, RosterItem.ContactTypes.conference, name2, RosterItem.PresenceTypes.offline,"") :
						new RosterItem(jid, RosterItem.GetJIDType(jid), name2, RosterItem.PresenceTypes.offline,"");
				item.SetSubscription(subscription);
				roster.Wait();
				roster.addItem(jid,item);
				roster.Signal();
			}
		} 
		else
		if (name.equals("presence"))
		{
			final String    fulljid = XML.attr("from");
			final String    barejid = RosterItem.GetJID(fulljid);
			final String    t       = XML.attr("type");
			PresenceTypes type = PresenceTypes.offline;
			final ContactTypes  ctype = RosterItem.GetJIDType(fulljid);
			getRosterN(fulljid);
			String STATUS2 = "";
			
			if (XML.child("status") != null) STATUS2 = XML.child("status").text();
			final String    STATUS3 = STATUS2;
			
			if (t.equals(""))
			{
				if (barejid.indexOf("transport.im-host.example") > -1 && barejid.indexOf("@") == -1)
				{
					if (barejid.equals("msn.transport.im-host.example"))
					{
						final Runnable UI = new Runnable() {     			       
							 public void run() 
							 {  
								toast = Toast.makeText(Bridano.this, "MSN/Live Messenger connected!", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						};
						uiHandler.post(UI);
						return;
					}
					else
					if (barejid.equals("yahoo.transport.im-host.example"))
					{
						final Runnable UI = new Runnable() {     			       
							 public void run() 
							 { 
								toast = Toast.makeText(Bridano.this, "Yahoo! Messenger connected!", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						};
						 uiHandler.post(UI);
						 return;
					}
					else
					if (barejid.equals("aim.transport.im-host.example"))
					{
						final Runnable UI = new Runnable() {     			       
							 public void run() 
							 {
								toast = Toast.makeText(Bridano.this, "AOL Instant Messenger connected!", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						};
						uiHandler.post(UI);
						return;
					}
					else
					if (barejid.equals("icq.transport.im-host.example"))
					{
						final Runnable UI = new Runnable() {     			       
							 public void run() 
							 {
								toast = Toast.makeText(Bridano.this, "ICQ connected!", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						};
						uiHandler.post(UI);
					}
					return;
				}
				
				if (XML.child("show") != null)
					type = RosterItem.TranslatePresenceType(XML.child("show").text());
				else
					type = RosterItem.PresenceTypes.online;
				
				roster.Wait();
				RosterItem item = roster.getItem(barejid);
				if (item != null)
				{
					final FastXml cld = new FastXml();
					
					String avatar = "";
					while (XML.nextChild(cld))
					{
						if (cld.attr("xmlns").equals("vcard-temp:x:update"))
						{
							avatar = cld.child("photo").text();
							break;
						}
					}

					if (item.contact_type == ContactTypes.conference)
					{
						FastXml x = XML.child("x", "http://jabber.org/protocol/muc");
						if (item.conf_data == null) item.conf_data = ConferenceData.LoadData(this, barejid);
						
						item.conf_data.ProcessFullJID(fulljid, type, STATUS3, x);

						
						if (fulljid.equals(item.conf_data.my_full_jid))
						{
							item.SetPresenceType(type);
						}
					}
					else
					{
						item.AddFullJID(fulljid, type);
						item.SetPresenceStatus(STATUS3);
						item.SetContactType(ctype);
						item.SetAvatar(avatar);
					}

					final Runnable ShowBubble = new Runnable()
					{
				           public void run() 
				           {
				        	   if (roster._starr.contains(barejid))
				        	   {
				        		   contact_bubbles.createBubble(
				        				   barejid,
				        				   item.GetIDforTransport() + " is now " + item.presence_type + "\n" + STATUS3,
				        				   item.GetIcon(),
				        				   new OnClickListener() 
				                           {
				                               public void onClick(View v) {
				                            	   	chat_manager_view.getChat(item);
				                            	   	switchView(ViewTypes.CHATS);
				                            	   	chat_manager_view.scrollToChat(barejid);
				                               }
				                           },
				                           item.GetSoundIDforIM()
				    		        );
				        	   }
				           }
					};
					uiHandler.post(ShowBubble);
				}
				roster.Signal();
			}	
			else
			if (t.equals("unavailable"))
			{
				if (barejid.indexOf("transport.im-host.example") > -1 && barejid.indexOf("@") == -1)
				{
					if (barejid.equals("msn.transport.im-host.example"))
					{
						final Runnable UI = new Runnable() {     			       
							 public void run() 
							 {  
								toast = Toast.makeText(Bridano.this, "MSN/Live Messenger disconnected!", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						};
						uiHandler.post(UI);
						return;
					}
					else
					if (barejid.equals("yahoo.transport.im-host.example"))
					{
						final Runnable UI = new Runnable() {     			       
							 public void run() 
							 { 
								toast = Toast.makeText(Bridano.this, "Yahoo! Messenger disconnected!", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						};
						 uiHandler.post(UI);
						 return;
					}
					else if (barejid.equals("aim.transport.im-host.example"))
					{
						final Runnable UI = new Runnable() {     			       
							 public void run() 
							 {
								toast = Toast.makeText(Bridano.this, "AOL Instant Messenger disconnected!", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						};
						uiHandler.post(UI);
						return;
					}
					else if (barejid.equals("icq.transport.im-host.example"))
					{
						final Runnable     UI = new Runnable() {     			       
							 public void run() 
							 {
								toast = Toast.makeText(Bridano.this, "ICQ disconnected!", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						};
						uiHandler.post(UI);
					}
					return;
				}				
				
				roster.Wait();
				RosterItem item = roster.getItem(barejid);
				if (item != null)
				{
					if (item.contact_type == ContactTypes.conference)
					{
						FastXml x = XML.child("x");
						if (item.conf_data == null) item.conf_data = ConferenceData.LoadData(this, barejid);
						item.conf_data.ProcessFullJID(fulljid, type, STATUS3, x);
						
						if (fulljid.equals(item.conf_data.my_full_jid))
						{
							item.SetPresenceType(type);
						}
					}	
					else
					{
						item.RemoveFullJID(fulljid);
					}
					
					final Runnable ShowBubble = new Runnable()
					{
				           public void run() 
				           {
				        	   if (roster._starr.contains(barejid))
				        	   {
				        		   contact_bubbles.createBubble(
				        				   barejid, item.GetIDforTransport() + " is now " + item.presence_type,
				        				   item.GetIcon(),
				        				   new OnClickListener() 
				                           {
				                               public void onClick(View v) { 
				                            	   	chat_manager_view.getChat(item);
				                            	   	switchView(ViewTypes.CHATS);
				                            	   	chat_manager_view.scrollToChat(barejid);
				                               }
				                           },
				                           item.GetSoundIDforIM()
				    		        );
				        	   }
				           }
					};
					uiHandler.post(ShowBubble);
				}
				roster.Signal();
			}
			else if (t.equals("unsubscribed"))
			{
					final String JID = barejid;
				
					final Runnable ShowDialog = new Runnable() {     			       
						 public void run() 
						 {  
							 if (alertDialog != null) alertDialog.dismiss();
							 alertDialog = 
									    		new AlertDialog.Builder(Bridano.this)
									    		.setMessage("Contact has revoked your subscription, you will not receive their presence anymore!")
									    		.setTitle(JID)
									    		.setIcon(android.R.drawable.ic_menu_close_clear_cancel)
									    		.setCancelable(true)
									    		.show();
						}
					};
					uiHandler.post(ShowDialog);
					return;
			}
			else if (t.equals("subscribed"))
			{
					return;
			}
			else if (t.equals("subscribe"))
			{
				
				if (barejid.indexOf("service@voice-gateway.example") > -1
					|| 
					(barejid.indexOf("transport.im-host.example") > -1 && 
					(barejid.equals("msn.transport.im-host.example")
				    ||
				    barejid.equals("yahoo.transport.im-host.example")
				    ||
				    barejid.equals("aim.transport.im-host.example")
				    ||
				    barejid.equals("icq.transport.im-host.example"))
					)
				   )
				{
					return;
				}
				final String JID = barejid;
				
				final Runnable ShowDialog = new Runnable() {     			       
						 public void run() 
						 {  
							 RosterItem item = new RosterItem(JID, RosterItem.GetJIDType(JID), "", RosterItem.PresenceTypes.offline,"");
							 
							 contact_bubbles.createBubble(
									 JID,
									 "Incoming invitation from:\n" + item.GetIDforTransport(),
									 "question_sign",
									new OnClickListener() 
						                {
						                  public void onClick(View v) 
						                  { 
						                	  String type = "" + item.contact_type;
						                	  
												 if (alertDialog != null) alertDialog.dismiss();
												 alertDialog = 
														    		new AlertDialog.Builder(Bridano.this)
														    		.setTitle(item.GetDisplay())
														    		.setCancelable(true)
														    		.setIcon(getResources().getIdentifier(item.GetIcon(), "drawable", "com.bridano"))
														    		.setMessage("Would you like to accept invitation from this user?")
														    		.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
														                public void onClick(DialogInterface dialog, int whichButton) 
														                {
														                    if (xmpp_service_socket != null) xmpp_service_socket.Write("<accept jid='" + escapeAttr(JID) + "' type='" + escapeAttr(type) + "'/>");
														                }
														                })
														            .setNegativeButton("Reject", new DialogInterface.OnClickListener() {
														                public void onClick(DialogInterface dialog, int whichButton) {
														                	if (xmpp_service_socket != null) xmpp_service_socket.Write("<reject jid='" + escapeAttr(JID) + "' type='" + escapeAttr(type) + "'/>");
														                }
														                })
														     .show();
						                  }
						                },
						                item.GetSoundIDforIM()
						            );	
						}
				};
				uiHandler.post(ShowDialog);
				return;
			}
			else if (t.equals("error"))
			{
				RosterItem item = roster.getItem(barejid);
				if (item != null && item.contact_type == ContactTypes.conference)
				{
					XML.child("x");
					if (item.conf_data == null) item.conf_data = ConferenceData.LoadData(this, barejid);
					item.conf_data.ProcessError(fulljid, XML.child("error").attr("code"), XML.child("error").child("text").text(), XML.child("x"));
					
					if (fulljid.equals(item.conf_data.my_full_jid))
					{
						item.SetPresenceType(type);
					}
				}
			}
			else
			{
				return;
			}
			
			timers.getTimer("PRESENCE").setTrigger(2000000);
		}	
		else
		if (name.equals("released_call"))
		{
			final String    fulljid = XML.attr("from");
			final String    reason  = XML.attr("reason");
			final String    duration    = XML.attr("duration");
			final String    session_id    = XML.attr("id");
			final String    barejid = RosterItem.GetJID(fulljid).toLowerCase();
			RosterItem rosterItem = roster.getItem(barejid);
			
			incoming_call_session_id = "";
			IN_CALL = false;
			
			if (rosterItem == null)
			{
				rosterItem = new RosterItem(barejid, RosterItem.GetJIDType(fulljid), "", RosterItem.PresenceTypes.offline,"");
				roster.Wait();
				roster.addItem(barejid,rosterItem);
				roster.Signal();
			}
			final RosterItem item = rosterItem;
			
			active_call_item = item;
			active_call_barejid = barejid;
			active_call_fulljid = fulljid;
			active_call_session_id = session_id;
			
			final Runnable ShowDialog = new Runnable()
			{
		         public void run() 
		         {
		        	play.Stop(R.raw.ring);
		        	play.Stop(R.raw.random_tones);
		        	
		        	timers.getTimer("PRESENCE").setTrigger(2000000);
		        	
		        	if (CURRENT_VIEW == ViewTypes.CHATS)
		        	{
		        		chat_bubbles.removeItem(fulljid);
		        		contact_bubbles.removeItem(fulljid);
		        		
		        		chat_bubbles.createBubble(
		        				 	barejid, 
		        				 	"Call terminated with\n" + item.GetDisplay() + "\nReason: " + reason + " , Duration: " + duration,
		        				 	item.GetIcon(),
		        				 	new OnClickListener() 
		       					   {
		                              public void onClick(View v) { 
		                            			chat_manager_view.getChat(item); 
		                            			switchView(ViewTypes.CHATS);
		                            			chat_manager_view.scrollToChat(barejid);
		                              }
		                           },R.raw.hangup
		                );
		        	}
		        	else
		        	{
		        		chat_bubbles.removeItem(fulljid);
		    			contact_bubbles.removeItem(fulljid);
		    			
			    		contact_bubbles.createBubble(
			    				barejid,
			    				"Call terminated with\n" + item.GetDisplay() + "\nReason: " + reason + " , Duration: " + duration,
			    				item.GetIcon(),
		        				new OnClickListener() 
			       				{
			                        public void onClick(View v) { 
			                            	chat_manager_view.getChat(item);
			                            	switchView(ViewTypes.CHATS);
			                            	chat_manager_view.scrollToChat(barejid);
			                            }
			                    },R.raw.hangup
			            );
		    		 }
		        	  
		        	 dialer_view.releasedCall(item);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("outgoing_call"))
		{
			final String    fulljid = XML.attr("to");
			final String    session_id    = XML.attr("id");
			final String    barejid = RosterItem.GetJID(fulljid).toLowerCase();
			RosterItem rosterItem = roster.getItem(barejid);
			
			IN_CALL = true;
			
			if (rosterItem == null)
			{
				rosterItem = new RosterItem(barejid, RosterItem.GetJIDType(fulljid), "", RosterItem.PresenceTypes.offline,"");
				roster.Wait();
				roster.addItem(barejid,rosterItem);
				roster.Signal();
			}
			final RosterItem item = rosterItem;
			
			active_call_item = item;
			active_call_barejid = barejid;
			active_call_fulljid = fulljid;
			active_call_session_id = session_id;
			
			final Runnable ShowDialog = new Runnable()
			{
		         public void run() 
		         { 
		        	 if (CURRENT_VIEW == ViewTypes.CHATS)
		        	 {
		        		 chat_bubbles.createCallBubble(fulljid, "Calling to:\n" + item.GetDisplay(), session_id, 4);
		        	 }
		        	 else
		        	 {
		        		 contact_bubbles.createCallBubble(fulljid, "Calling to:\n" + item.GetDisplay(), session_id, 4);
		        	 }
		        	 
		        	 dialer_view.outgoingCall(item);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("outgoing_call_accepted"))
		{
			final String    fulljid = XML.attr("to");
			final String    session_id    = XML.attr("id");
			final String    barejid = RosterItem.GetJID(fulljid).toLowerCase();
			RosterItem rosterItem = roster.getItem(barejid);

			if (rosterItem == null)
			{
				rosterItem = new RosterItem(barejid, RosterItem.GetJIDType(fulljid), "", RosterItem.PresenceTypes.offline,"");
				roster.Wait();
				roster.addItem(barejid,rosterItem);
				roster.Signal();
			}
			final RosterItem item = rosterItem;
			
			active_call_item = item;
			active_call_barejid = barejid;
			active_call_fulljid = fulljid;
			active_call_session_id = session_id;
			
			final Runnable ShowDialog = new Runnable()
			{
		         public void run() 
		         { 
		        	 if (CURRENT_VIEW == ViewTypes.CHATS)
		        	 {
		        		 chat_bubbles.removeItem(fulljid);
		        		 contact_bubbles.removeItem(fulljid);
		        		 chat_bubbles.createCallBubble(fulljid, "Establishing connection to:\n" + item.GetDisplay(), session_id, 5);
		        	 }
		        	 else
		        	 {
		        		 chat_bubbles.removeItem(fulljid);
		        		 contact_bubbles.removeItem(fulljid);
		        		 contact_bubbles.createCallBubble(fulljid, "Establishing connection to:\n" + item.GetDisplay(), session_id, 5);
		        	 }
		        	 
		        	 dialer_view.outgoingCallAccepted(item);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("outgoing_call_established"))
		{
			final String    fulljid = XML.attr("from");
			final String    session_id    = XML.attr("id");
			final String    barejid = RosterItem.GetJID(fulljid).toLowerCase();
			RosterItem rosterItem = roster.getItem(barejid);

			if (rosterItem == null)
			{
				rosterItem = new RosterItem(barejid, RosterItem.GetJIDType(fulljid), "", RosterItem.PresenceTypes.offline,"");
				roster.Wait();
				roster.addItem(barejid,rosterItem);
				roster.Signal();
			}
			final RosterItem item = rosterItem;
			
			active_call_item = item;
			active_call_barejid = barejid;
			active_call_fulljid = fulljid;
			active_call_session_id = session_id;
			
			final Runnable ShowDialog = new Runnable()
			{
		         public void run() 
		         {
		        	 if (CURRENT_VIEW == ViewTypes.CHATS)
		        	 {
		        		 chat_bubbles.removeItem(fulljid);
		        		 contact_bubbles.removeItem(fulljid);
		        		 chat_bubbles.createCallBubble(fulljid, "Talking to:\n" + item.GetDisplay() + "\nClick here to HANGUP", session_id, 7);
		        	 }
		        	 else
		        	 {
		        		 chat_bubbles.removeItem(fulljid);
		        		 contact_bubbles.removeItem(fulljid);
		        		 contact_bubbles.createCallBubble(fulljid, "Talking to:\n" + item.GetDisplay() + "\nClick here to HANGUP", session_id, 7);
		        	 }
		        	 
		        	 dialer_view.outgoingCallEstablished(item);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("incoming_call"))
		{
			final String fulljid = XML.attr("from");
			final String session_id    = XML.attr("id");
			final String barejid = RosterItem.GetJID(fulljid).toLowerCase();
			RosterItem rosterItem = roster.getItem(barejid);
			
			IN_CALL = true;
			
			incoming_call_session_id = session_id;

			if (rosterItem == null)
			{
				rosterItem = new RosterItem(barejid, RosterItem.GetJIDType(fulljid), "", RosterItem.PresenceTypes.offline,"");
				roster.Wait();
				roster.addItem(barejid,rosterItem);
				roster.Signal();
			}
			final RosterItem item = rosterItem;
			
			active_call_item = item;
			active_call_barejid = barejid;
			active_call_fulljid = fulljid;
			active_call_session_id = session_id;
			
			final Runnable ShowDialog = new Runnable()
			{
		         public void run() 
		         {
		        	 if (CURRENT_VIEW == ViewTypes.CHATS)
		        	 {
		        		 chat_bubbles.createCallBubble(fulljid, "Incoming call from:\n" + item.GetDisplay(), session_id, 1);
		        	 }
		        	 else
		        	 {
		        		 contact_bubbles.createCallBubble(fulljid, "Incoming call from:\n" + item.GetDisplay(), session_id, 1);
		        	 }
		        	 
		        	 dialer_view.incomingCall(item);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("incoming_call_accepted"))
		{
			final String fulljid = XML.attr("from");
			final String session_id    = XML.attr("id");
			final String barejid = RosterItem.GetJID(fulljid).toLowerCase();
			RosterItem rosterItem = roster.getItem(barejid);
			
			incoming_call_session_id = "";
			
			if (rosterItem == null)
			{
				rosterItem = new RosterItem(barejid, RosterItem.GetJIDType(fulljid), "", RosterItem.PresenceTypes.offline,"");
				roster.Wait();
				roster.addItem(barejid,rosterItem);
				roster.Signal();
			}
			final RosterItem item = rosterItem;
			
			active_call_item = item;
			active_call_barejid = barejid;
			active_call_fulljid = fulljid;
			active_call_session_id = session_id;
			
			final Runnable ShowDialog = new Runnable()
			{
		         public void run() 
		         {
		        	 play.Stop(R.raw.ring);
		        	 
		        	 if (CURRENT_VIEW == ViewTypes.CHATS)
		        	 {
		        		 chat_bubbles.removeItem(fulljid);
		        		 contact_bubbles.removeItem(fulljid);
		        		 chat_bubbles.createCallBubble(fulljid, "Establishing connection to:\n" + item.GetDisplay(), session_id, 2);
		        	 }
		        	 else
		        	 {
		        		 chat_bubbles.removeItem(fulljid);
		        		 contact_bubbles.removeItem(fulljid);
		        		 contact_bubbles.createCallBubble(fulljid, "Establishing connection to:\n" + item.GetDisplay(), session_id, 2);
		        	 }
		        	 
		        	 dialer_view.incomingCallAccepted(item);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("incoming_call_established"))
		{
			final String fulljid = XML.attr("from");
			final String session_id    = XML.attr("id");
			final String barejid = RosterItem.GetJID(fulljid).toLowerCase();
			RosterItem rosterItem = roster.getItem(barejid);

			if (rosterItem == null)
			{
				rosterItem = new RosterItem(barejid, RosterItem.GetJIDType(fulljid), "", RosterItem.PresenceTypes.offline,"");
				roster.Wait();
				roster.addItem(barejid,rosterItem);
				roster.Signal();
			}
			final RosterItem item = rosterItem;
			
			active_call_item = item;
			active_call_barejid = barejid;
			active_call_fulljid = fulljid;
			active_call_session_id = session_id;
			
			final Runnable ShowDialog = new Runnable()
			{
		         public void run() 
		         {
		        	play.Stop(R.raw.ring);	 
		        	 
		        	if (CURRENT_VIEW == ViewTypes.CHATS)
		        	{
		        		chat_bubbles.removeItem(fulljid);
		        		contact_bubbles.removeItem(fulljid);
		        		chat_bubbles.createCallBubble(fulljid, "Talking to:\n" + item.GetDisplay() + "\nClick here to HANGUP", session_id, 6);
		        	}
		        	else
		        	{
		        		chat_bubbles.removeItem(fulljid);
		        		contact_bubbles.removeItem(fulljid);
		        		contact_bubbles.createCallBubble(fulljid, "Talking to:\n" + item.GetDisplay() + "\nClick here to HANGUP", session_id, 6);
		        	}
		        	 dialer_view.incomingCallEstablished(item);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("incoming_file"))
		{
			final String fulljid = XML.attr("from");
			final String sid    = XML.attr("sid");
			final String file_name = XML.attr("name");
			final String file_size = XML.attr("size");
			final String file_desc = XML.attr("desc");
			
			final Runnable ShowDialog = new Runnable()
			{
		         public void run() 
		         {
		        	 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_size, file_desc, 11);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("outgoing_file"))
		{
			final String fulljid = XML.attr("to");
			final String sid    = XML.attr("sid");			
			final String file_name = XML.attr("name");
			final String file_size = XML.attr("size");
			final String file_desc = XML.attr("desc");
			
				final Runnable ShowDialog = new Runnable()
				{
			         public void run() 
			         {
			        	 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_size, file_desc, 14);
			         }
				};
				uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("outgoing_file_accepted"))
		{
			final String fulljid = XML.attr("to");
			final String sid    = XML.attr("sid");			
			final String file_name = XML.attr("name");
			final String file_size = XML.attr("size");
			
			final Runnable ShowDialog = new Runnable()
			{
		         public void run() 
		         {		        	 
		        	 int size = 0;
		        	 try 
		        	 {
		        		 size = Integer.parseInt(file_size);
		        	 }catch (Throwable e ) {}
		        	 contact_bubbles.removeItem(fulljid + "-" + sid);
		        	 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_size, "", 19).setProgress(size, 0);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("progress_file"))
		{
			final String fulljid = XML.attr("from");
			final String sid    = XML.attr("sid");			
			final String file_name = XML.attr("name");
			final String file_size = XML.attr("size");
			final String file_tx_rx_size = XML.attr("tx_rx_size");
			
				final Runnable ShowDialog = new Runnable()
				{
			         public void run() 
			         {
			        	 int tx_rx_size = 0;
			        	 int size = 0;
			        	 try
			        	 {
			        		 tx_rx_size = Integer.parseInt(file_tx_rx_size);			        		 
			        	 }catch (Throwable e) { }
			        	 
			        	 try 
			        	 {
			        		 size = Integer.parseInt(file_size);
			        	 }catch (Throwable e) { }
			        	
			        	 BubbleBar bubble = contact_bubbles.getItem(fulljid + "-" + sid);
			        	 if (bubble == null)
			        	 {
			        		 bubble = contact_bubbles.createFTBubble(fulljid, sid, file_name, file_size, "", 13);
			        	 }
			        	 
			        	 bubble.setProgress(size, tx_rx_size);
			         }
				};
				uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("finished_file"))
		{
			final String fulljid = XML.attr("from");
			final String sid    = XML.attr("sid");			
			final String file_name = XML.attr("name");
			final String file_reason = XML.attr("reason");
			final String file_tx_rx_size = XML.attr("tx_rx_size");
			final String direction  = XML.attr("direction");
			final String file_desc = "";
			
				final Runnable ShowDialog = new Runnable()
				{
			         public void run() 
			         {
			        	 int reason = -1;
			        	 try 
			        	 {
			        	 	Integer.parseInt(file_tx_rx_size);
			        	 }catch (Throwable e) {}
			        	 
			        	 try
			        	 {
			        		 reason = Integer.parseInt(file_reason);
			        	 }catch (Throwable e) {}
 
			        	 if (direction.equals("incoming"))
			        	 {
			        		 if (reason == XMPPFileTransfer.FT_SUCCESS)
			        			 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_tx_rx_size, file_desc, 16);
			        		 else
			        		 if (reason == XMPPFileTransfer.FT_CANCELLED)
			        			 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_tx_rx_size, file_desc, 17);				        		 
			        		 else
			        		 if (reason == XMPPFileTransfer.FT_FAILED)
			        			 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_tx_rx_size, file_desc, 18);
			        	 }
			        	 else
			        	 {
			        		 if (reason == XMPPFileTransfer.FT_SUCCESS)
			        			 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_tx_rx_size, file_desc, 20);
			        		 else
			        		 if (reason == XMPPFileTransfer.FT_CANCELLED)
			        			 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_tx_rx_size, file_desc, 21);				        		 
			        		 else
			        		 if (reason == XMPPFileTransfer.FT_FAILED)
			        			 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_tx_rx_size, file_desc, 22);
			        	 }				        	 
			         }
				};
				uiHandler.post(ShowDialog);
		}		
		else	
		if (name.equals("message"))
		{
			final String    fulljid = XML.attr("from");
			final String    barejid = RosterItem.GetJID(fulljid);			
			final String    type = XML.attr("type");
			String Text = XML.child("body").text();
			final String date = ZTime.getDate();
			final RosterItem rosterItem = roster.getItem(barejid);
			
			boolean start = false;
			boolean stop  = false;
			
			if (type.equals("error"))
			{
				String err_code = XML.child("error").attr("code");
				String err_text = XML.child("error").child("text").text();
				
				Text = ("*Error " + err_code + "* " + err_text);
			}
			
			if (rosterItem != null)
			{
				rosterItem.active_jid = fulljid;		
			}
			else
			{
				return;
			}
			
			final FastXml cld = new FastXml();
			
			while (XML.nextChild(cld))
			{
				if (cld.attr("xmlns").equals("http://jabber.org/protocol/chatstates"))
				{
					if (cld.name().equals("composing"))
						start = true;
					else
						stop = true;
					break;
				}
			}
			
			final boolean START = start;
			final boolean STOP  = stop;
			final String text = Text;
			
			final Runnable ShowDialog = new Runnable()
			{
		         public void run() 
		         {
		        	 ChatView chat = null;
		        	 
		        	 if (rosterItem.contact_type == RosterItem.ContactTypes.conference)
		        	 {
		        		 RosterItem item_member = null;
		        		 if (rosterItem.conf_data != null) item_member = rosterItem.conf_data.roster.get(fulljid);
		        		 
		        		 if (type.equals("groupchat"))
		        			 chat = chat_manager_view.getChat(barejid, false, item_member);
		        		 else
		        			 chat = chat_manager_view.getChat(fulljid, true, item_member);		        			 
		        	 }	
		        	 else
		        	 {
		        		 chat = chat_manager_view.getChat(barejid, false);
		        	 }
		        	 
		        	 if (START && chat != null) chat.startTyping();
		        	 if (STOP  && chat != null) chat.stopTyping();
		        	 
		        	 if (text.length() >= 1) 
		        	 {
		        	 if (chat == null)
		        		 chat = chat_manager_view.getChat(rosterItem,true);
		        	 
		        	 
		        	 
		        	 if (rosterItem.contact_type == RosterItem.ContactTypes.conference)
		        	 {
		        		 if (rosterItem.conf_data == null) rosterItem.conf_data = ConferenceData.LoadData(Bridano.this, rosterItem.bare_jid);
		        		 
		        		 String subject = XML.child("subject").text();
		        		 if (subject.length() > 0) { rosterItem.SetPresenceStatus(subject); timers.getTimer("PRESENCE").setTrigger(1000000); }
		        		 
		        		 String from_nick = RosterItem.GetResourcePart(fulljid);
		        		 
		        		 if (from_nick.equals(rosterItem.conf_data.nick) || text.indexOf(rosterItem.conf_data.nick) > 0)
		        		 {
		        			 chat.addConfLine(from_nick, text, date, true);
		        		 }
		        		 else
		        		 {
		        			 chat.addConfLine(from_nick, text, date, false);
		        		 }
		        	 }
		        	 else
		        	 {
		        		 chat.addLine(text, date, false);
		        	 }
		        	 
		        	 if (CURRENT_VIEW != ViewTypes.CHATS) 
		        	 {
		        		 if (!IN_CALL)
		        		 {
		        			if (rosterItem.contact_type == RosterItem.ContactTypes.conference)
		        			{
		        				contact_bubbles.createBubble(
		                				fulljid,
		                				RosterItem.GetResourcePart(fulljid) + " says:\n" + text,
		                				rosterItem.GetIcon(),
		                				new OnClickListener() 
		                               {
		                                  public void onClick(View v) { 
		                                	  	chat_manager_view.getChat(rosterItem);
		                                	  	switchView(ViewTypes.CHATS);
		                                	  	chat_manager_view.scrollToChat(fulljid);
		                                  }
		                               },
		                               rosterItem.GetSoundIDforIM()
		            		     );
		        			}
		        			else
		        			{
		        				contact_bubbles.createBubble(
		            				barejid,
		                			rosterItem.GetIDforTransport() + " says:\n" + text,
		                			rosterItem.GetIcon(),
		                			new OnClickListener() 
		                                {
		                                   public void onClick(View v) { 
		                                	   chat_manager_view.getChat(rosterItem);
		                                	   switchView(ViewTypes.CHATS);
		                                	   chat_manager_view.scrollToChat(barejid);
		                                   }
		                                },
		                                rosterItem.GetSoundIDforIM()
		        		        	);
		        			}
		        		}
            		 }
            		 else
            		 {
            			 if (Math.abs(chat.getLeft() - chat_manager_view.getScrollX()) > (Device.SCREEN_WIDTH * 2 / 3) && !IN_CALL)  
            			 {
            				 	if (rosterItem.contact_type == RosterItem.ContactTypes.conference)
	            			 	{
	                				chat_bubbles.createBubble(
	                						fulljid,
	                						RosterItem.GetResourcePart(fulljid) + " says:\n" + text,
	                						rosterItem.GetIcon(),
	                						new OnClickListener() 
	                                          {
	                                              public void onClick(View v) { 
	                                            	  chat_manager_view.getChat(rosterItem);
	                                            	  switchView(ViewTypes.CHATS);
	                                            	  chat_manager_view.scrollToChat(fulljid);
	                                              }
	                                          },
	                                          rosterItem.GetSoundIDforIM()
	            				     );
	                			}
	            			 	else
	            			 	{
	            			 		chat_bubbles.createBubble(
	                						barejid,
	                						rosterItem.GetIDforTransport() + " says:\n" + text,
	                						rosterItem.GetIcon(),
	                						new OnClickListener() 
	                                          {
	                                              public void onClick(View v) { 
	                                            	  chat_manager_view.getChat(rosterItem);
	                                            	  switchView(ViewTypes.CHATS);
	                                            	  chat_manager_view.scrollToChat(barejid);
	                                              }
	                                          },
	                                          rosterItem.GetSoundIDforIM()
	            				     );
	            			 	}
              			 
            			 }
            		 }	
		        	} 
		         }
			};
			uiHandler.post(ShowDialog);
		} 
		else
		if (name.equals("vCard"))
		{
			String from = RosterItem.GetJID(XML.attr("from"));
			String vcard = XML.body();
			
			if (from.equals(my_jid)) 
			{ 
				my_vcard = vcard; 
				String s1 = XML.child("vCard").child("PHOTO").child("BINVAL").text();
				
				try
				{
					my_vcard_hash = SimpleSHA1.SHA1(Base64.decode(s1));
				}catch (Throwable e) { }
			}
			
			RosterItem item = roster.getItem(from);
			if (item != null)
			{
				item.vcard = vcard;
			}
		}
		else
		if (name.equals("my_jid"))
		{
			my_jid = XML.attr("jid");
		}
	}
	
	private static String escapeAttr(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++)
		{
			char c = s.charAt(k);
			switch (c)
			{
				case '&':  sb.append("&amp;");  break;
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '\'': sb.append("&apos;"); break;
				case '"':  sb.append("&quot;"); break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}
}
