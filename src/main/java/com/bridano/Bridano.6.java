package com.bridano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.FastXml;
import com.telnobex.TCPClientCallback;
import com.telnobex.TCPSocket;
import com.telnobex.ZTime;
import com.bridano.RosterItem.ContactTypes;
import com.bridano.RosterItem.PresenceTypes;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class Bridano extends Activity implements TCPClientCallback
    {
	
	TCPSocket xmpp_service_socket = null;
	AlertDialog alertDialog = null;
	Toast toast = null;
	public RosterItem action_item = null;
	public String password = "";
    
	public boolean autoaway_has_input = false;
	public boolean autoaway_is_on = false;
    	public RosterItem autoaway_old_roster_item = new RosterItem();
    	public ZTime autoaway_last_input = new ZTime();
	public RosterItem my_roster_item = new RosterItem();
	
	public void showDetails()
	    {			
		ScrollView v = (ScrollView)View.inflate(this, R.layout.details, null);
		
		((TextView)v.findViewById(R.id.jid_label)).setText("ID:");
		((TextView)v.findViewById(R.id.type_label)).setText("Contact type:");
		((TextView)v.findViewById(R.id.subscription_label)).setText("Subscription type:");
		((TextView)v.findViewById(R.id.status_type_label)).setText("Status type:");
		((TextView)v.findViewById(R.id.status_label)).setText("Status:");
		((TextView)v.findViewById(R.id.avatar_label)).setText("Avatar:");
		((TextView)v.findViewById(R.id.fulljid_label)).setText("Full JIDs:");
		((TextView)v.findViewById(R.id.participants_label)).setText("Participants:");
		
		((TextView)v.findViewById(R.id.jid)).setText(action_item.GetIDforTransport());
		((TextView)v.findViewById(R.id.type)).setText(action_item.GetContactTypeText());
		((TextView)v.findViewById(R.id.subscription)).setText(action_item.subscription);
		((TextView)v.findViewById(R.id.status_type)).setText(action_item.GetPresenceTypeText());
		((TextView)v.findViewById(R.id.status)).setText(action_item.presence_status);
		
		if(action_item.contact_type==ContactTypes.conference)
		    {
			((TextView)v.findViewById(R.id.fulljid)).setVisibility(View.GONE);
			((TextView)v.findViewById(R.id.fulljid_label)).setVisibility(View.GONE);
			((TextView)v.findViewById(R.id.participants)).setVisibility(View.VISIBLE);
			((TextView)v.findViewById(R.id.participants_label)).setVisibility(View.VISIBLE);
			
			String participants = "";
			if(action_item.conf_data!=null)
			    {
				Set<String> keyset= action_item.conf_data.roster.keySet();
				Iterator<String> iter = keyset.iterator();
				while(iter.hasNext())
				    {
					String fulljid = iter.next();
					RosterItem member = action_item.conf_data.roster.get(fulljid);
					participants = participants + RosterItem.GetResourcePart(fulljid) + "\t\t("+member.role+", "+member.affiliation+")\n"; 
				    }
				((TextView)v.findViewById(R.id.participants)).setText(participants);
			    }
		    }
		else
		    {
			((TextView)v.findViewById(R.id.fulljid)).setVisibility(View.VISIBLE);
			((TextView)v.findViewById(R.id.fulljid_label)).setVisibility(View.VISIBLE);
			((TextView)v.findViewById(R.id.participants)).setVisibility(View.GONE);
			((TextView)v.findViewById(R.id.participants_label)).setVisibility(View.GONE);
			((TextView)v.findViewById(R.id.fulljid)).setText(action_item.GetFullJIDText());
		    }
		
		if(action_item.avatar.length()>1)
		    {
			Bitmap bmp = Avatar.GetBitmapForFile(this, action_item.avatar);
			if(bmp==null)
			    ((ImageView)v.findViewById(R.id.avatar_image)).setVisibility(View.GONE);
			else
			    {
				((ImageView)v.findViewById(R.id.avatar_image)).setImageBitmap(bmp);
				((ImageView)v.findViewById(R.id.avatar_image)).setVisibility(View.VISIBLE);
			    }			
			
			((TextView)v.findViewById(R.id.avatar)).setText(action_item.avatar);
		    }
		else
		    {
			((TextView)v.findViewById(R.id.avatar)).setText("Avatar has not been loaded yet!");
			((ImageView)v.findViewById(R.id.avatar_image)).setVisibility(View.GONE);
		    }
		
		alertDialog = new AlertDialog.Builder(this)
				.setTitle(action_item.GetDisplay())
				.setCancelable(true)			
				.setIcon(getResources().getIdentifier(action_item.GetIcon(), "drawable", "com.bridano"))
				.setView(v)			
				.show();				
	    }
		
	public void showAddContact(final ContactTypes Type)
	    {		
		final ScrollView v = (ScrollView)View.inflate(this, R.layout.two_line_input, null);
		
		if(Type==ContactTypes.msn)
		    {
			((TextView)v.findViewById(R.id.input1_label)).setText("MSN/Live Messenger ID:");
			((EditText)v.findViewById(R.id.input1)).setHint("john.smith@hotmail.com");
		    }
		else if(Type==ContactTypes.yahoo)
		    {
			((TextView)v.findViewById(R.id.input1_label)).setText("Yahoo! screen name:");
			((EditText)v.findViewById(R.id.input1)).setHint("john.smith");
		    }
		else if(Type==ContactTypes.aim)
		    {
			((TextView)v.findViewById(R.id.input1_label)).setText("AIM screen name:");
			((EditText)v.findViewById(R.id.input1)).setHint("john.smith");
		    }
		else if(Type==ContactTypes.icq)
		    {
			((TextView)v.findViewById(R.id.input1_label)).setText("ICQ UIN:");
			((EditText)v.findViewById(R.id.input1)).setHint("123456789");
			((EditText)v.findViewById(R.id.input1)).setInputType(InputType.TYPE_CLASS_NUMBER);
		    }
		else if(Type==ContactTypes.sip)
		    {
			((TextView)v.findViewById(R.id.input1_label)).setText("SIP URI:");
			((EditText)v.findViewById(R.id.input1)).setHint("extension@sip.domain.com");
		    }
		else if(Type==ContactTypes.phone)
		    {
			((TextView)v.findViewById(R.id.input1_label)).setText("Phone number:");
			((EditText)v.findViewById(R.id.input1)).setHint("+1-234-567890");
			((EditText)v.findViewById(R.id.input1)).setInputType(InputType.TYPE_CLASS_PHONE);
		    }
		else if(Type==ContactTypes.talkster)
		    {
			((TextView)v.findViewById(R.id.input1_label)).setText("Mobile phone number:");
			((EditText)v.findViewById(R.id.input1)).setHint("+1-234-567890");
			((EditText)v.findViewById(R.id.input1)).setInputType(InputType.TYPE_CLASS_PHONE);
		    }
		else if(Type==ContactTypes.gizmo)
		    {
			((TextView)v.findViewById(R.id.input1_label)).setText("Gizmo5 ID:");
			((EditText)v.findViewById(R.id.input1)).setHint("john.smith");
		    }
		else if(Type==ContactTypes.gtalk)
		    {
			((TextView)v.findViewById(R.id.input1_label)).setText("Gmail ID:");
			((EditText)v.findViewById(R.id.input1)).setHint("john.smith@gmail.com");
		    }
		else if(Type==ContactTypes.bridano)
		    {
			((TextView)v.findViewById(R.id.input1_label)).setText("Bridano ID:");
			((EditText)v.findViewById(R.id.input1)).setHint("john.smith");
		    }
		else if(Type==ContactTypes.jabber)
		    {
			((TextView)v.findViewById(R.id.input1_label)).setText("Jabber ID:");
			((EditText)v.findViewById(R.id.input1)).setHint("john.smith@jabber.org");
		    }		
		else
		    {
			((TextView)v.findViewById(R.id.input1_label)).setText("New contact address:");
			((EditText)v.findViewById(R.id.input1)).setHint("john.smith@gmail.com");
		    }
		
		((TextView)v.findViewById(R.id.input2_label)).setText("New contact name (optional):");
		((EditText)v.findViewById(R.id.input2)).setHint("My Best friend John Smith");
		((TextView)v.findViewById(R.id.input1)).setMaxLines(1);
		((TextView)v.findViewById(R.id.input2)).setMaxLines(1);
				
		final String type = Type+"";
		alertDialog = new AlertDialog.Builder(this)
				.setTitle("Adding new contact")
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_menu_add)
				.setView(v)
				.setPositiveButton("Add", new DialogInterface.OnClickListener() 
				{
					
				public void onClick(DialogInterface dialog, int whichButton) 
					{
					final String jid = FastXml.xmlEscape(((EditText)v.findViewById(R.id.input1)).getText().toString());
					final String name = FastXml.xmlEscape(((EditText)v.findViewById(R.id.input2)).getText().toString());
				        
					if(jid.length()>4)
					    {
						xmpp_service_socket.Write("<add jid=\'"+jid+"\' name=\'"+name+"\' type=\'"+type+"\'/>");
						
						alertDialog = new AlertDialog.Builder(Bridano.this)
							.setTitle(jid)
							.setIcon(android.R.drawable.ic_menu_add)
							.setCancelable(true)			
							.setMessage("Invitation has been sent to this contact, expect it to appear on your list soon as your friend accepts the invitation.")
							.show();
					    }
					else
					    {
						alertDialog = new AlertDialog.Builder(Bridano.this)
						.setTitle("Warning!")
						.setIcon(android.R.drawable.ic_menu_add)
						.setCancelable(true)			
						.setMessage("The address you provided is incorrect, it should represent a fully qualified user name and domain name, like any e-mail address.")
						.show();
					    }
					}
				}).setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).show();			
	    }
	
	public void showAddJabberConference(String wish_muc)
	    {
		final ScrollView v = (ScrollView)View.inflate(this, R.layout.add_muc, null);
		
		((Button)v.findViewById(R.id.list_label)).setText("List of predefined rooms");
		((TextView)v.findViewById(R.id.muc_label)).setText("Conference room ID:");
		((EditText)v.findViewById(R.id.muc)).setHint("chat@conference.jabber.org");
		((EditText)v.findViewById(R.id.muc)).setText(wish_muc);
		((TextView)v.findViewById(R.id.nick_label)).setText("Nick:");
		((EditText)v.findViewById(R.id.nick)).setHint("John");
		((TextView)v.findViewById(R.id.password_label)).setText("Password (optional):");
		((EditText)v.findViewById(R.id.password)).setHint("");
			
		alertDialog = new AlertDialog.Builder(this)
			.setTitle("Adding new Jabber Conference (MUC)")
			.setCancelable(true)
			.setIcon(R.drawable.muc)
			.setView(v)
			.setPositiveButton("Add", new DialogInterface.OnClickListener() 
			{
				
			public void onClick(DialogInterface dialog, int whichButton) 
			    {
				final String jid = FastXml.xmlEscape(((EditText)v.findViewById(R.id.muc)).getText().toString());
				final String name = "";
				String nick = ((EditText)v.findViewById(R.id.nick)).getText().toString();
				String password = ((EditText)v.findViewById(R.id.password)).getText().toString();
			        
				if(jid.length()<4 || jid.indexOf("@")==-1)
				    {
					showAddJabberConference(jid);				    
					alertDialog = new AlertDialog.Builder(Bridano.this)
					.setTitle("Warning!")
					.setIcon(R.drawable.muc)
					.setCancelable(true)			
					.setMessage("Wrong jabber conference ID. Please make sure ID contains room name and valid conference server address!")
					.show();
				    }
				else if(nick.length()==0)
				    {
					showAddJabberConference(jid);				    
					alertDialog = new AlertDialog.Builder(Bridano.this)
					.setTitle("Warning!")
					.setIcon(R.drawable.muc)
					.setCancelable(true)			
					.setMessage("Nick name must be provided!")
					.show();
				    }
				else
				    {
					if(xmpp_service_socket!=null)
					    {
						xmpp_service_socket.Write("<add jid=\'"+jid+"\' name=\'"+name+"\' type='jabber'/>");
							
						ConferenceData conf_data = new ConferenceData();
						conf_data.conf_bare_jid = jid;
						conf_data.nick = nick;
						conf_data.password = password;
						conf_data.autojoin = false;
						conf_data.SaveData(Bridano.this);
							
						toast = Toast.makeText(Bridano.this, "Conference has been added.", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					    }
				    }
				}
			}).setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) {}
			}).show();
		
		final AlertDialog dialog = alertDialog;
		
		((Button)v.findViewById(R.id.list_label)).setOnClickListener(new View.OnClickListener() 
		{			
			public void onClick(View v) 
			{
				dialog.dismiss();
				Vector<HashMap<String, Object>> actions_list = new Vector<HashMap<String, Object>>();
				
				for(int k=0;k<ConferenceData.predefined_rooms.length;k++)
				    {
					final HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", ConferenceData.predefined_rooms[k]);				
					map.put("icon", R.drawable.none);
					map.put("label", ConferenceData.predefined_rooms[k]);
					actions_list.add(map);
				    }
				
				String[] from = new String[] {"id", "icon", "label"};
				SimpleAdapter actions_adapter = new SimpleAdapter(Bridano.this, actions_list, R.layout.list_row,
				                            from, new int[] {R.id.id, R.id.icon, R.id.label});
				ListView lv = new ListView(Bridano.this);
				lv.setAdapter(actions_adapter);
				LinearLayout ll = new LinearLayout(Bridano.this);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.addView(lv);
				
				alertDialog = new AlertDialog.Builder(Bridano.this)
					.setTitle("Select conference room ID:")
					.setCancelable(true)			
					.setIcon(R.drawable.muc)
					.setView(ll)			
					.show();
				lv.setOnItemClickListener(new OnItemClickListener()
				{
					public void onItemClick(AdapterView parent, View view, int position, long id)
					{	
						if(alertDialog != null)
						    alertDialog.dismiss();
						
						String muc = ((TextView)view.findViewById(R.id.id)).getText().toString();
						showAddJabberConference(muc);
					}					
				});
			}
		});
	    }
	
	public void showChangeStatus()
	    {
		autoaway_has_input = true;
		autoaway_last_input = new ZTime();
		if(autoaway_is_on)
		    {
			autoaway_is_on = false;
			my_roster_item = autoaway_old_roster_item;
		    }
			
		Vector<HashMap<String, Object>> actions_list = new Vector<HashMap<String, Object>>();		
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", "online");
		map.put("icon", R.drawable.bridano_online);
		map.put("label", "Online");
		actions_list.add(map);
		
		map = new HashMap<String, Object>();
		map.put("id", "chat");
		map.put("icon", R.drawable.bridano_chat);
		map.put("label", "Ready for chat");
		actions_list.add(map);
			
		map = new HashMap<String, Object>();
		map.put("id", "dnd");
		map.put("icon", R.drawable.bridano_dnd);
		map.put("label", "Do not disturb!");
		actions_list.add(map);
			
		map = new HashMap<String, Object>();
		map.put("id", "away");
		map.put("icon", R.drawable.bridano_away);
		map.put("label", "Away");
		actions_list.add(map);
		
		map = new HashMap<String, Object>();
		map.put("id", "xa");
		map.put("icon", R.drawable.bridano_xa);
		map.put("label", "Extended away");
		actions_list.add(map);
		
		map = new HashMap<String, Object>();
		map.put("id", "invisible");
		map.put("icon", R.drawable.bridano_offline);
		map.put("label", "Invisible");
		actions_list.add(map);
		
		String[] from = new String[] {"id", "icon", "label"};        
		SimpleAdapter actions_adapter = new SimpleAdapter(this, actions_list, R.layout.list_row,
				                            from, new int[] {R.id.id, R.id.icon, R.id.label});
		ListView lv = new ListView(this);
		lv.setAdapter(actions_adapter);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(this);
		label.setText("Status message:");
		final EditText status = new EditText(this);
		status.setHint("Enter status message here");
		status.setText(my_roster_item.presence_status);
		
		status.setMaxLines(3);
		
		ll.addView(label);
		ll.addView(status);
		ll.addView(lv);
		
		alertDialog = new AlertDialog.Builder(this)
		    	.setTitle("Choose your status")
		    	.setCancelable(true)			
		    	.setIcon(getResources().getIdentifier(my_roster_item.GetIcon(), "drawable", "com.bridano"))
		    	.setView(ll)			
		    	.show();
		lv.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{	
				if(alertDialog != null)
				    alertDialog.dismiss();
				
				String s = FastXml.xmlEscape(status.getText().toString());
				RosterItem new_item = new RosterItem(my_roster_item.bare_jid, my_roster_item.contact_type, "", my_roster_item.presence_type, s);
				
				// list positions follow the order in which the status rows were added above
				if(position==5)
					new_item.SetPresenceType(PresenceTypes.invisible);
				else if(position==4)
					new_item.SetPresenceType(PresenceTypes.xa);
				else if(position==3)
					new_item.SetPresenceType(PresenceTypes.away);
				else if(position==2)
					new_item.SetPresenceType(PresenceTypes.dnd);
				else if(position==1)
					new_item.SetPresenceType(PresenceTypes.chat);
				else
					new_item.SetPresenceType(PresenceTypes.online);
				
				UpdateMyStatusAndTitle(new_item);
				
				autoaway_old_roster_item = new_item;
				autoaway_is_on = false;
				
			}
			
		});
			
    	    }
	
	public void UpdateMyStatusAndTitle(RosterItem item)
	    {
		UpdateMyStatusAndTitle(item, true);
	    }
	}
