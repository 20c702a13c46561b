package com.bridano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.telnobex.FastXml;
import com.telnobex.TCPClientCallback;
import com.telnobex.TCPSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class Bridano extends Activity implements TCPClientCallback 
{	
	static ChatManagerView chat_manager_view=null;
	public enum ViewTypes{CONTACTS,CHATS,SETTINGS,DIALER,SIP,ABOUT,CAMERA,FSBROWSER,PROGRESSBAR}; 
	
	String presence_ext = "<c xmlns='http://jabber.org/protocol/caps' ext='sidebar voice-v1' node='http://www.google.com/xmpp/client/caps' ver='1.0.0.86'/>";
	TCPSocket xmpp_service_socket = null;
	Roster roster= new Roster(this);
	AlertDialog alertDialog=null;
	TitleBar contact_title= null;
	TitleBar chat_title= null;
	public RosterItem action_item= null;
	public String password = "";
	public String my_vcard_hash = "";
	public boolean autoaway_is_on = false;
	public int presence_priority = 0;
	public SharedPreferences preferences;
	public RosterItem my_roster_item = new RosterItem();

	public void UpdateMyStatusAndTitle(RosterItem item,boolean ShouldSendToServer)
	{
		my_roster_item = item;
		
		contact_title.textview.setText(item.presence_status);
		contact_title.textview.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				showChangeStatus();
			}
		});
		
		contact_title.logoIcon.setImageResource(getResources().getIdentifier(item.GetIcon(),"drawable","com.bridano" ));
		contact_title.logoIcon.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				showChangeStatus();
			}
		});
		
		chat_title.textview.setText(item.presence_status);
		chat_title.textview.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				showChangeStatus();
			}
		});
		
		chat_title.logoIcon.setImageResource(getResources().getIdentifier(item.GetIcon(),"drawable","com.bridano" ));
		chat_title.logoIcon.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				showChangeStatus();
			}
		});
		
		if( ShouldSendToServer && !autoaway_is_on )
		{
			SharedPreferences preferences = Bridano.this.getSharedPreferences("Bridano", 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("CurrentPresenceStatus", my_roster_item.presence_status);
			editor.putInt("CurrentPresenceType", RosterItem.PresenceTypes.toInt(my_roster_item.presence_type));
			editor.commit();
		}
		
		String photo = "";
		if( my_vcard_hash.length() > 1 )
		{
			photo = "<x xmlns='vcard-temp:x:update'><photo>"+my_vcard_hash+"</photo></x>";
		}
		
		if( ShouldSendToServer && xmpp_service_socket != null)
		{

			String s = item.presence_status == null ? null : FastXml.xmlEscape(item.presence_status);
			
			if(item.presence_type == RosterItem.PresenceTypes.invisible)
			{
				if( item.contact_type == RosterItem.ContactTypes.gtalk )
				{
					this.xmpp_service_socket.Write("<presence type='unavailable'/>");
				}
				else
				{
					this.xmpp_service_socket.Write("<invisible/>");
					this.xmpp_service_socket.Write("<presence type='invisible'/>");
				}
			}
			else 
				if(item.presence_type == RosterItem.PresenceTypes.xa)
				{
					this.xmpp_service_socket.Write("<visible/>");
					this.xmpp_service_socket.Write("<presence><priority>"+presence_priority+"</priority><show>xa</show><status>"+s+"</status>"+presence_ext+photo+"</presence>");
				}
				else 
					if(item.presence_type == RosterItem.PresenceTypes.away)
					{
						this.xmpp_service_socket.Write("<visible/>");
						this.xmpp_service_socket.Write("<presence><priority>"+presence_priority+"</priority><show>away</show><status>"+s+"</status>"+presence_ext+photo+"</presence>");
					}
					else 
						if(item.presence_type == RosterItem.PresenceTypes.dnd)
						{
							this.xmpp_service_socket.Write("<visible/>");
							this.xmpp_service_socket.Write("<presence><priority>"+presence_priority+"</priority><show>dnd</show><status>"+s+"</status>"+presence_ext+photo+"</presence>");
						}
						else 
							if(item.presence_type == RosterItem.PresenceTypes.chat)
							{
								this.xmpp_service_socket.Write("<visible/>");
								this.xmpp_service_socket.Write("<presence><priority>"+presence_priority+"</priority><show>chat</show><status>"+s+"</status>"+presence_ext+photo+"</presence>");
							}
							else
							{
								this.xmpp_service_socket.Write("<visible/>");
								this.xmpp_service_socket.Write("<presence><priority>"+presence_priority+"</priority><status>"+s+"</status>"+presence_ext+photo+"</presence>");
							}
		}
	}

	 public void sendMessage(String To, String Message)
	 {
		 String s = FastXml.xmlEscape(Message);
		 String s1 = FastXml.xmlEscape(To);
		 
		 if( s.length() > 0 && this.xmpp_service_socket != null )
			 this.xmpp_service_socket.Write("<message to='"+s1+"' type='chat'><body>"+s+"</body><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
	 }
	 
	 public void sendGroupMessage(String To, String Message)
	 {
		 String s = FastXml.xmlEscape(Message);
		 String s1 = FastXml.xmlEscape(To);

		 if( s.length() > 0 && this.xmpp_service_socket != null )
			 this.xmpp_service_socket.Write("<message to='"+s1+"' type='groupchat'><body>"+s+"</body><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
	 }
	 
	 public void sendStopTyping(String To)
	 {
		 String s = FastXml.xmlEscape(To);
		 
		 if( this.xmpp_service_socket != null )
			 this.xmpp_service_socket.Write("<message to='"+s+"' type='chat'><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
	 }
	 
	 public void sendStartTyping(String To)
	 {
		 String s = FastXml.xmlEscape(To);
		 
		 if( this.xmpp_service_socket != null )
			 this.xmpp_service_socket.Write("<message to='"+s+"' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
	 }
	 
	 
	 public void joinConferenceRoom(final RosterItem item)
	 {
		 if( item.conf_data == null )
		 {
			 item.conf_data = ConferenceData.LoadData(Bridano.this,item.bare_jid);	 
		 }
		 
		 if( item.conf_data.nick.length() == 0 )
		 {
             final ScrollView v = (ScrollView) View.inflate(Bridano.this, R.layout.two_line_input, null);
            
             ((TextView)v.findViewById(R.id.input1_label)).setText("Choose your nick:");
             ((EditText)v.findViewById(R.id.input1)).setHint("");
             
             ((TextView)v.findViewById(R.id.input2_label)).setText("Room password (optional):");
             ((EditText)v.findViewById(R.id.input2)).setHint("");
             
             alertDialog =  new AlertDialog.Builder(Bridano.this)
	         .setTitle(item.GetDisplay())
	         .setCancelable(true)
	         .setIcon(android.R.drawable.ic_menu_directions )
	         .setView(v)
	         .setPositiveButton("Join", new DialogInterface.OnClickListener() 
	         {
	             public void onClick(DialogInterface dialog, int whichButton) 
	             {
	             	item.conf_data.nick = ((EditText)v.findViewById(R.id.input1)).getText().toString();
	             	item.conf_data.password = ((EditText)v.findViewById(R.id.input2)).getText().toString();
	             	item.conf_data.SaveData(Bridano.this);
	             	joinConferenceRoom(item);
	             }
	         })
	         .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() 
	         {
	             public void onClick(DialogInterface dialog, int whichButton) 
	             {
	
	             }
	         }).show();
		 }
		 else
		 {
			 item.conf_data.my_full_jid = item.conf_data.conf_bare_jid+"/"+FastXml.xmlEscape(item.conf_data.nick);
			 
			 String p = "<presence to='"+item.conf_data.my_full_jid+"'><x xmlns='http://jabber.org/protocol/muc'/>";
			 if( item.conf_data.password.length() > 0 )
			 {
				 p +="<password>"+FastXml.xmlEscape(item.conf_data.password)+"</password>"; 
			 }
			 p += "</presence>";
			 
			 if( this.xmpp_service_socket != null )
				 this.xmpp_service_socket.Write(p);

			 chat_manager_view.getChat(item);
			 switchView(ViewTypes.CHATS);
			 chat_manager_view.scrollToChat(item.bare_jid);
		 }
	 }
	 
	 public void leaveConferenceRoom(final RosterItem item)
	 {
		 if( item.conf_data != null && item.contact_type == RosterItem.ContactTypes.conference )
		 {
			 String p = "<presence type='unavailable' to='"+item.conf_data.conf_bare_jid+"/"+FastXml.xmlEscape(item.conf_data.nick)+"'><x xmlns='http://jabber.org/protocol/muc'/></presence>";
			 if( this.xmpp_service_socket != null )
				 this.xmpp_service_socket.Write(p);
		 }
	 }
	 
	 public void showConferenceParticipants(final RosterItem confRoomItem)
	 {
		 if( confRoomItem.conf_data != null && confRoomItem.contact_type == RosterItem.ContactTypes.conference )
		 {
			Vector<HashMap<String, Object>> members_list = new Vector<HashMap<String, Object>>();
			
			Set<String> keyset = confRoomItem.conf_data.roster.keySet();
			Iterator<String> iter = keyset.iterator();
			
			while (iter.hasNext() )
			{
				String key = iter.next();
				RosterItem participantItem = confRoomItem.conf_data.roster.get(key);
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", key);
				
				map.put("icon", getResources().getIdentifier(participantItem.GetIcon(),"drawable","com.bridano" ));
				
				map.put("label", RosterItem.GetResourcePart(key));
				
				members_list.add( map );
			}
         
			String[] from = new String[] {"id", "icon", "label"};
			SimpleAdapter adapter = new SimpleAdapter(this, members_list, R.layout.list_row, from, new int[] {R.id.id, R.id.icon, R.id.label });
         
			ListView lv = new ListView(this);
			lv.setAdapter(adapter);
         
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
         
			ll.addView(lv);
		 
			alertDialog =  new AlertDialog.Builder(this)
			.setTitle( "Participants of\n"+confRoomItem.conf_data.conf_bare_jid)
			.setCancelable(true)
			.setIcon(R.drawable.muc)
			.setView(ll)
			.show();
         
			lv.setOnItemClickListener(new ListView.OnItemClickListener()
			{
				public void onItemClick(AdapterView parent, View view, int position, long id) 
				{ 
					if( alertDialog != null )
					{
						alertDialog.dismiss();	
					}
				
					String participant = ((TextView)view.findViewById(R.id.id)).getText().toString();
				
					showJabberConferenceParticipantMenu(confRoomItem.conf_data.roster.get(participant));
				}
			});
		 }
	 }
	 
	 public void showJabberConferenceParticipantMenu(final RosterItem participantItem)
	 {
		 if( participantItem != null && participantItem.contact_type == RosterItem.ContactTypes.conference_member )
		 {
			action_item = participantItem; 
			  
			Vector<HashMap<String, Object>> commands = new Vector<HashMap<String, Object>>();
			  
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", "to");
			map.put("icon", android.R.drawable.ic_menu_edit );
			map.put("label", "Write to");
			commands.add(map);
			
			 
			map = new HashMap<String, Object>();
			map.put("id", "info");
			map.put("icon", android.R.drawable.ic_menu_info_details );
			map.put("label", "Info");
			commands.add(map);
			  
			map = new HashMap<String, Object>();
			map.put("id", "private");
			map.put("icon", android.R.drawable.ic_menu_send );
			map.put("label", "Private chat");
			commands.add(map);
			 
			 
			map = new HashMap<String, Object>();
			map.put("id", "kick");
			map.put("icon", android.R.drawable.ic_menu_close_clear_cancel );
			map.put("label", "Kick");
			commands.add(map);
			  
			map = new HashMap<String, Object>();
			map.put("id", "ban");
			map.put("icon", android.R.drawable.ic_menu_close_clear_cancel );
			map.put("label", "Ban");
			commands.add(map);
			 
			map = new HashMap<String, Object>();
			map.put("id", "voice");
			map.put("icon", android.R.drawable.ic_menu_add );
			map.put("label", "Give voice");
			commands.add(map);
			  
			map = new HashMap<String, Object>();
			map.put("id", "unvoice");
			map.put("icon", android.R.drawable.ic_menu_add );
			map.put("label", "Revoke voice");
			commands.add(map);
			 
			map = new HashMap<String, Object>();
			map.put("id", "moderator");
			map.put("icon", android.R.drawable.ic_menu_add);
			map.put("label", "Set moderator");
			commands.add(map);
	         

			String[] from = new String[] {"id", "icon", "label"};
			SimpleAdapter adapter = new SimpleAdapter(Bridano.this, commands, R.layout.list_row, from, new int[] {R.id.id, R.id.icon, R.id.label });
	         
			ListView lv = new ListView(Bridano.this);
			lv.setAdapter(adapter);
	         
			LinearLayout ll = new LinearLayout(Bridano.this);
			ll.setOrientation(LinearLayout.VERTICAL);
	         
			ll.addView(lv);

			 alertDialog =  new AlertDialog.Builder(Bridano.this)
				.setTitle( RosterItem.GetResourcePart(participantItem.bare_jid))
				.setCancelable(true)
				.setIcon(getResources().getIdentifier(participantItem.GetIcon(),"drawable","com.bridano" ))
				.setView(ll)
				.show();
		         
				lv.setOnItemClickListener(new ListView.OnItemClickListener()
				{
					public void onItemClick(AdapterView parent, View view, int position, long id) 
					{
						if( alertDialog != null )
						{
							alertDialog.dismiss();	
						}
						
						String cmd = ((TextView)view.findViewById(R.id.id)).getText().toString();
						
						if( cmd.equals("to") )
						{
							String conf_jid = RosterItem.GetJID(action_item.bare_jid);
							String nick = RosterItem.GetResourcePart(action_item.bare_jid);
							
							ChatView chat = chat_manager_view.getChat(conf_jid,false);
							if( chat != null )
							{
								chat_manager_view.hideInputs();
								chat.input.setVisibility(View.VISIBLE);
								chat.input_box.bringToFront();
								
								String text = chat.input_box.getText().toString()+nick+": ";
								chat.input_box.setText(text);
								chat.input_box.setSelection(text.length(), text.length());
								chat.input_box.requestFocus();
								Bridano.showOnscreenKeyboard(chat.input_box);
							}
						}
						else
						if( cmd.equals("private") )
						{
							chat_manager_view.getChat(action_item.bare_jid,true,action_item);
							switchView(ViewTypes.CHATS);
							chat_manager_view.scrollToChat(action_item.bare_jid);
						}
						else
						if( cmd.equals("info") )
						{
							showJabberConferenceParticipantInfo(action_item);
						}
						else
						if( cmd.equals("kick") )
						{
							String conf_jid = RosterItem.GetJID(action_item.bare_jid);
							String nick = FastXml.xmlEscape(RosterItem.GetResourcePart(action_item.bare_jid));
							
							String xml = "<iq to='"+conf_jid+"' type='set' id='kick-"+nick+"'><query xmlns='http://jabber.org/protocol/muc#admin'>"+
							"<item nick='"+nick+"' role='none'><reason>Kicked!</reason></item></query></iq>";
							
							if( xmpp_service_socket != null )
								xmpp_service_socket.Write(xml);
						}
						else
						if( cmd.equals("unvoice") )
						{
							String conf_jid = RosterItem.GetJID(action_item.bare_jid);
							String nick = FastXml.xmlEscape(RosterItem.GetResourcePart(action_item.bare_jid));
							
							String xml = "<iq to='"+conf_jid+"' type='set' id='unvoice-"+nick+"'><query xmlns='http://jabber.org/protocol/muc#admin'>"+
							"<item nick='"+nick+"' role='visitor'></item></query></iq>";
							
							if( xmpp_service_socket != null )
								xmpp_service_socket.Write(xml);
						}
						else
						if( cmd.equals("voice") )
						{
							String conf_jid = RosterItem.GetJID(action_item.bare_jid);
							String nick = FastXml.xmlEscape(RosterItem.GetResourcePart(action_item.bare_jid));
							
							String xml = "<iq to='"+conf_jid+"' type='set' id='unvoice-"+nick+"'><query xmlns='http://jabber.org/protocol/muc#admin'>"+
							"<item nick='"+nick+"' role='participant'></item></query></iq>";
							
							if( xmpp_service_socket != null )
								xmpp_service_socket.Write(xml);
						}
						else
						if( cmd.equals("moderator") )
						{
							String conf_jid = RosterItem.GetJID(action_item.bare_jid);
							String nick = FastXml.xmlEscape(RosterItem.GetResourcePart(action_item.bare_jid));
							
							String xml = "<iq to='"+conf_jid+"' type='set' id='moderator-"+nick+"'><query xmlns='http://jabber.org/protocol/muc#admin'>"+
							"<item nick='"+nick+"' role='moderator'></item></query></iq>";
							
							if( xmpp_service_socket != null )
								xmpp_service_socket.Write(xml);
						}
						else
						if( cmd.equals("ban") )
						{
							String conf_jid = RosterItem.GetJID(action_item.bare_jid);
							String nick = FastXml.xmlEscape(RosterItem.GetResourcePart(action_item.bare_jid));
							String jid = FastXml.xmlEscape(action_item.jid);
							
							String xml = "<iq to='"+conf_jid+"' type='set' id='ban-"+nick+"'><query xmlns='http://jabber.org/protocol/muc#admin'>"+
							"<item affiliation='outcast' jid='"+jid+"'><reason>Banned!</reason></item></query></iq>";
							
							if( xmpp_service_socket != null )
								xmpp_service_socket.Write(xml);
						}
					}
				});
		 }
	 }
	 
	 public void showJabberConferenceParticipantInfo(final RosterItem item)
	 {
		 ScrollView v = (ScrollView) View.inflate(Bridano.this, R.layout.participant_info, null);
		 
		 ((TextView)v.findViewById(R.id.jid_label)).setText("JID:");
		 ((TextView)v.findViewById(R.id.jid)).setText(item.jid);  
		 
		 ((TextView)v.findViewById(R.id.nick_label)).setText("Nick:");
		 ((TextView)v.findViewById(R.id.nick)).setText(RosterItem.GetResourcePart(item.bare_jid));
		 
		 ((TextView)v.findViewById(R.id.conf_label)).setText("Conference room ID:");
		 ((TextView)v.findViewById(R.id.conf)).setText(RosterItem.GetJID(item.bare_jid)); 

		 ((TextView)v.findViewById(R.id.status_label)).setText("Status:");
		 ((TextView)v.findViewById(R.id.status)).setText(RosterItem.GetJID(item.presence_status));
		 
		 ((TextView)v.findViewById(R.id.affiliation_label)).setText("Affiliation:");
		 ((TextView)v.findViewById(R.id.affiliation)).setText(item.affiliation);  
		 
		 ((TextView)v.findViewById(R.id.role_label)).setText("Role:");
		 ((TextView)v.findViewById(R.id.role)).setText(item.role); 
		 
		 
		 alertDialog =  new AlertDialog.Builder(Bridano.this)
		 .setTitle( "Participant info:")
 		 .setCancelable(true)
 		 .setIcon(getResources().getIdentifier(item.GetIcon(),"drawable","com.bridano" ))
 		 .setView(v)
 		 .show();
	 }
	 
}
