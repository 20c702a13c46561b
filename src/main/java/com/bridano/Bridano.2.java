package com.bridano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.FastXml;
import com.telnobex.TCPClientCallback;
import com.telnobex.TCPClientSocket;
import com.telnobex.TCPSocket;
import java.util.HashMap;
import java.util.Vector;

public class Bridano extends Activity implements TCPClientCallback {	

	public static boolean ROSTER_LOADED = false;
	static ChatManagerView chat_manager_view = null;
	public enum ViewTypes { CONTACTS, CHATS, SETTINGS, DIALER, SIP, ABOUT, CAMERA, FSBROWSER, PROGRESSBAR }
	ViewTypes CURRENT_VIEW;
	RosterDataListAdapter[] rosterModelViews;
	TCPClientSocket xmpp_sc = null;
	TCPSocket xmpp_service_socket = null;
	int num_of_rosters = Language.ROSTER_NAMES.length;
	SettingsManager settings_view = null;
	SIPSettingsManager sipsettings_view = null;
	AlertDialog alertDialog = null;
	SearchBox search = null;
	Toast toast = null;
	Menu menu = null;
	public String username = "";
	public boolean not_complete = false;
	public boolean WAITING_SIP = false;

	
	// ACTIVITY METHODS	
	
	@Override	// Creating the options menu for this activity
	public boolean onCreateOptionsMenu(Menu _menu) {
	    if (_menu == null) return false;
	    
	    // Create menu when empty
	    if (menu == null) {
	    	menu = _menu;
	    	// Contacts menu items, GROUP: 1
		    menu.add(1, 2, 2, "Add contact").setIcon(android.R.drawable.ic_menu_add);	    
		    menu.add(1, 6, 2, "Add Jabber Conference").setIcon(R.drawable.muc);
		    menu.add(1, 3, 3, "Show/Hide Offline").setIcon(android.R.drawable.ic_menu_agenda);
		    // Contacts, GROUP: 3
		    menu.add(3, 4, 4, "Contacts").setIcon(android.R.drawable.ic_menu_crop); 
		    // Chats, GROUP: 4
		    menu.add(4, 5, 5, "Chats").setIcon(R.drawable.chat_bubble);	
		    // Dialer, GROUP: 7
		    menu.add(7, 7, 7, "Phone dialer").setIcon(android.R.drawable.ic_menu_call); 
		    // SIP accounts, GROUP: 2
		    menu.add(2, 15, 10, "SIP accounts").setIcon(android.R.drawable.ic_menu_call);
		    // Features, GROUP: 6
		    menu.add(6, 14, 11, "Features").setIcon(android.R.drawable.ic_menu_compass);
		    // Settings
		    menu.add(2, 11, 12, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
		    // About dialog
		    menu.add(9, 90, 14, "About").setIcon(android.R.drawable.ic_menu_help);
		    // Quit Button Menu Item, GROUP: 2
		    menu.add(2, 12, 15, "Quit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		    // Quit & Sign Out Button Menu Item, GROUP: 2
		    menu.add(2, 13, 16, "Quit & Sign Out").setIcon(android.R.drawable.ic_lock_power_off);	    
		    // Save & QUIT Settings, GROUP 5
		    menu.add(5, 21, 21, "Save & Quit").setIcon(android.R.drawable.ic_menu_save);
		    menu.add(5, 22, 22, "Don't save & Quit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		    // Add SIP account, GROUP 8
		    menu.add(8, 23, 23, "Add SIP account").setIcon(android.R.drawable.ic_menu_add);
		    // Save & QUIT SIP settings, GROUP 8
		    menu.add(8, 24, 24, "Save & Quit").setIcon(android.R.drawable.ic_menu_save);
		    menu.add(8, 25, 25, "Don't save & Quit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	    }
	    // Disable contact menu items while the roster is loading
	    if (ROSTER_LOADED == false) {
	    	menu.setGroupEnabled(1, false);
	    }
	    // Show the menu groups for the current view
	    if (CURRENT_VIEW == ViewTypes.CONTACTS) {
	    	menu.setGroupVisible(1, true);
	    	menu.setGroupVisible(2, true);
	    	menu.setGroupVisible(4, true);
	    	menu.setGroupVisible(3, false);
	    	menu.setGroupVisible(5, false);
	    	menu.setGroupVisible(6, true);
	    	menu.setGroupVisible(7, true);
	    	menu.setGroupVisible(8, false);
	    }
	    else if (CURRENT_VIEW == ViewTypes.CHATS) {
	    	menu.setGroupVisible(1, false);
	    	menu.setGroupVisible(2, true);
	    	menu.setGroupVisible(4, false);
	    	menu.setGroupVisible(3, true);
	    	menu.setGroupVisible(5, false);
	    	menu.setGroupVisible(6, true);
	    	menu.setGroupVisible(7, true);
	    	menu.setGroupVisible(8, false);
	    	if (chat_manager_view._chats.size() == 0) { 
	    		Toast t = Toast.makeText(this, 
	    				"No active chats!\nStart new chat by clicking on a contact.", 
	    				Toast.LENGTH_LONG);
	    		t.setGravity(Gravity.CENTER, 0, 0); 
	    		t.show();
	    		switchView(ViewTypes.CONTACTS);
	    	}
	    }
	    else if (CURRENT_VIEW == ViewTypes.SETTINGS) {
	    	menu.setGroupVisible(1, false);
	    	menu.setGroupVisible(4, false);
	    	menu.setGroupVisible(3, false);
	    	menu.setGroupVisible(2, false);
	    	menu.setGroupVisible(5, true);
	    	menu.setGroupVisible(6, false);
	    	menu.setGroupVisible(7, false);
	    	menu.setGroupVisible(8, false);
	    }
	    else if (CURRENT_VIEW == ViewTypes.DIALER) {
	    	menu.setGroupVisible(1, false);
	    	menu.setGroupVisible(2, true);
	    	menu.setGroupVisible(4, true);
	    	menu.setGroupVisible(3, true);
	    	menu.setGroupVisible(5, false);
	    	menu.setGroupVisible(6, false);
	    	menu.setGroupVisible(7, false);
	    	menu.setGroupVisible(8, false);
	    }	    
	    else if (CURRENT_VIEW == ViewTypes.SIP) {
	    	menu.setGroupVisible(1, false);
	    	menu.setGroupVisible(4, false);
	    	menu.setGroupVisible(3, false);
	    	menu.setGroupVisible(2, false);
	    	menu.setGroupVisible(5, false);
	    	menu.setGroupVisible(6, false);
	    	menu.setGroupVisible(7, false);
	    	menu.setGroupVisible(8, true);
	    }	    
	    else if (CURRENT_VIEW == ViewTypes.ABOUT) {
	    	menu.setGroupVisible(1, false);
	    	menu.setGroupVisible(4, true);
	    	menu.setGroupVisible(3, true);
	    	menu.setGroupVisible(2, true);
	    	menu.setGroupVisible(5, false);
	    	menu.setGroupVisible(6, false);
	    	menu.setGroupVisible(7, true);
	    	menu.setGroupVisible(8, false);
	    }	    
	    else if (CURRENT_VIEW == ViewTypes.CAMERA) {
	    	menu.setGroupVisible(1, false);
	    	menu.setGroupVisible(4, true);
	    	menu.setGroupVisible(3, true);
	    	menu.setGroupVisible(2, true);
	    	menu.setGroupVisible(5, false);
	    	menu.setGroupVisible(6, false);
	    	menu.setGroupVisible(7, true);
	    	menu.setGroupVisible(8, false);
	    }
	    else if (CURRENT_VIEW == ViewTypes.FSBROWSER) {
	    	menu.setGroupVisible(1, false);
	    	menu.setGroupVisible(4, true);
	    	menu.setGroupVisible(3, true);
	    	menu.setGroupVisible(2, true);
	    	menu.setGroupVisible(5, false);
	    	menu.setGroupVisible(6, false);
	    	menu.setGroupVisible(7, true);
	    	menu.setGroupVisible(8, false);
	    }	    
	    else {
	    	menu.setGroupVisible(1, false);
	    	menu.setGroupVisible(4, false);
	    	menu.setGroupVisible(3, false);
	    	menu.setGroupVisible(5, false);
	    	menu.setGroupVisible(2, true);
	    	menu.setGroupVisible(6, false);
	    	menu.setGroupVisible(7, false);
	    	menu.setGroupVisible(8, false);
	    }
	    
	    return true;
	}
	
	// Options menu called when selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Get and set item ID
		int id = item.getItemId();
		// Show search box
	    if (id == 1) {
			search.show();
	    }
		// Pop-up Add contact dialog
	    if (id == 2) {
			// Build ListView drop-down menu
	    	Vector<HashMap<String, Object>> actions_list =
		        new Vector<HashMap<String, Object>>();
	    	HashMap<String, Object> map = new HashMap<String, Object>();
	    	map.put("id", "bridano");
	    	map.put("icon", R.drawable.bridano);
	    	map.put("label", "Bridano");
	    	actions_list.add(map);
	    	map = new HashMap<String, Object>();
	    	map.put("id", "gtalk");
	    	map.put("icon", R.drawable.gtalk);
	    	map.put("label", "Google Talk");
	    	actions_list.add(map);
	    	map = new HashMap<String, Object>();
	    	map.put("id", "jabber");
	    	map.put("icon", R.drawable.jabber);
	    	map.put("label", "Jabber");
	    	actions_list.add(map);
	    	map = new HashMap<String, Object>();
	    	map.put("id", "gizmo");
	    	map.put("icon", R.drawable.gizmo);
	    	map.put("label", "Gizmo5");
	    	actions_list.add(map);
	    	map = new HashMap<String, Object>();
	    	map.put("id", "talkster");
	    	map.put("icon", R.drawable.talkster);
	    	map.put("label", "Talkster FWD");
	    	actions_list.add(map);
	    	map = new HashMap<String, Object>();
	    	map.put("id", "phone");
	    	map.put("icon", R.drawable.pstn_online);
	    	map.put("label", "Telephone number");
	    	actions_list.add(map);
	    	map = new HashMap<String, Object>();
	    	map.put("id", "sip");
	    	map.put("icon", R.drawable.sip);
	    	map.put("label", "SIP soft-phone");
	    	actions_list.add(map);
	    	map = new HashMap<String, Object>();
	    	map.put("id", "msn");
	    	map.put("icon", R.drawable.msn);
	    	map.put("label", "MSN Messenger");
	    	actions_list.add(map);
	    	map = new HashMap<String, Object>();
	    	map.put("id", "yahoo");
	    	map.put("icon", R.drawable.yahoo);
	    	map.put("label", "Yahoo!");
	    	actions_list.add(map);
	    	map = new HashMap<String, Object>();
	    	map.put("id", "aim");
	    	map.put("icon", R.drawable.aim);
	    	map.put("label", "AIM");
	    	actions_list.add(map);
	    	map = new HashMap<String, Object>();
	    	map.put("id", "icq");
	    	map.put("icon", R.drawable.icq);
	    	map.put("label", "ICQ");
	    	actions_list.add(map);	    		    		    	
	    	SimpleAdapter actions_adapter =
		        new SimpleAdapter(this, actions_list,
		           R.layout.list_row,
		           new String[] {"id", "icon", "label"},
		           new int[] {R.id.id, R.id.icon, R.id.label});
		   	ListView lv = new ListView(this);
		   	lv.setAdapter(actions_adapter);
		   	LinearLayout ll = new LinearLayout(this);
		   	ll.setOrientation(LinearLayout.VERTICAL);
		   	ll.addView(lv);
			alertDialog =
	    		new AlertDialog.Builder(this)
	    			.setTitle("Select new contact type:")
	    			.setCancelable(true)
	    			.setIcon(android.R.drawable.ic_menu_add)
	    			.setView(ll) 
	    			.show();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView parent, View view, 
						int position, long id)
				{
					if (alertDialog != null) {
						alertDialog.dismiss();
					}		
					if (position == 0) {
						showAddContact(RosterItem.ContactTypes.bridano);
					}					
					else if (position == 1) {
						showAddContact(RosterItem.ContactTypes.gtalk);
					}
					else if (position == 2) {
						showAddContact(RosterItem.ContactTypes.jabber);
					}
					else if (position == 3) {
						showAddContact(RosterItem.ContactTypes.gizmo);
					}
					else if (position == 4) {
						showAddContact(RosterItem.ContactTypes.talkster);
					}		
					else if (position == 5) {
						showAddContact(RosterItem.ContactTypes.phone);
					}					
					else if (position == 6) {
						showAddContact(RosterItem.ContactTypes.sip);
					}		
					else if (position == 7) {
						showAddContact(RosterItem.ContactTypes.msn);
					}					
					else if (position == 8) {
						showAddContact(RosterItem.ContactTypes.yahoo);
					}	
					else if (position == 9) {
						showAddContact(RosterItem.ContactTypes.aim);
					}					
					else if (position == 10) {
						showAddContact(RosterItem.ContactTypes.icq);
					}
					else {
						showAddContact(RosterItem.ContactTypes.jabber);
					}
				}
			});
	    }
		// filter what's visible
	    if (id == 3) {
			for (int i=0; i<num_of_rosters; i++) {
				if (rosterModelViews[i] != null) {
					if (getRosterNtoContactType(i) == RosterItem.ContactTypes.conference) {
						rosterModelViews[i].filter.setHideOffline(false);
					}
					else {
						rosterModelViews[i].filter.toggle();
					}
				}
			}
			enforceRosterUpdate(true);
	    }
		// Switch views
	    if (id == 4) {
			switchView(ViewTypes.CONTACTS);
	    }
	    if (id == 5) {
			switchView(ViewTypes.CHATS);
	    }	
		// Pop-up Add Jabber conference dialog
	    if (id == 6) {
	    	showAddJabberConference("");
	    }	
		// Switch to Phone Dialer view
	    if (id == 7) {
			switchView(ViewTypes.DIALER);
	    }	
		// Quit button
		 if (id == 12) {
			finish();
		}		
		// Settings
		 if (id == 11) {
			 switchView(ViewTypes.SETTINGS);
		}	
		// Terminate session & destroy service
		 if (id == 13) {
			 if (xmpp_sc != null) {
				 xmpp_sc.Terminate();
			 }
			 Intent intent = new Intent(this, XMPPService.class);
			 stopService(intent);
			 finish();
		}
		// Create Features menu
		 if (id == 14) {
			 createFeaturesMenu();	 
		}
		// SIP accounts
		 if (id == 15) {
			 if (xmpp_service_socket != null) {
				 WAITING_SIP = true;
				 xmpp_service_socket.Write("<telnobex to='service@telnobex.com/GTak2VoIP' xmlns='http://www.telnobex.com/session'><body>get_sip_providers</body></telnobex>");
				 if (toast != null) {
					 toast.cancel();
				 }
				 toast =  Toast.makeText(this, 
					 "Requesting current SIP settings...", Toast.LENGTH_LONG);
				 toast.setGravity(Gravity.CENTER, 0, 0); 
				 toast.show();
			 }
		}
		// Settings Save & Restart 
		if (id == 21) {
			if (settings_view.SavePreferences()) {
				if (settings_view.shall_restart) {
			   		switchView(ViewTypes.PROGRESSBAR);
					Thread xmpp_service_restart = new Thread()
				    {
				        public void run() 
				        {		
			    			Intent intent = new Intent(Bridano.this, XMPPService.class);
			    			stopService(intent);
			    			startService(intent); 
				        }
				    };
				    xmpp_service_restart.start();
				}
				else {
					switchView(ViewTypes.CONTACTS);
				}
			}
		}
		// Button Don't Save Settings
		if (id == 22) {
			switchView(ViewTypes.CONTACTS);
			not_complete = false;   	
		}
		// Add SIP account
		if (id == 23) {
            final ScrollView v = (ScrollView) View.inflate(this, R.layout.two_line_input, null);    
            ((TextView) v.findViewById(R.id.input1_label)).setText("SIP username:");  
            ((EditText) v.findViewById(R.id.input1)).setHint("john.smith");
            ((TextView) v.findViewById(R.id.input2_label)).setText("SIP Proxy host name:");  
            ((EditText) v.findViewById(R.id.input2)).setHint("sip.domain.com");
			alertDialog =
	    		new AlertDialog.Builder(this)
	    			.setTitle("Adding new SIP account")
	    			.setCancelable(true)
	    			.setIcon(android.R.drawable.ic_menu_add)
	    			.setView(v)
	    			.setPositiveButton("Add", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String username = 
								FastXml.xmlEscape(
									((EditText) v.findViewById(R.id.input1)).getText().toString());
							String host = 
								FastXml.xmlEscape(
									((EditText) v.findViewById(R.id.input2)).getText().toString());
							String account = username + "@" + host;
							if (username.length() >= 1 && 
									username.indexOf(" ") <= -1) {
								if (host.length() >= 5 && 
										host.indexOf(" ") <= -1) {
									if (sipsettings_view.contains(account)) {
										alertDialog =
								    		new AlertDialog.Builder(Bridano.this)
								    			.setTitle("Warning!")
								    			.setIcon(android.R.drawable.ic_menu_add)
								    			.setCancelable(true)
								    			.setMessage("Account already exists!")
								    			.show();
										sipsettings_view.scrollTo(sipsettings_view.getItem(account));
									}
									else {
										alertDialog =
								    		new AlertDialog.Builder(Bridano.this)
								    			.setTitle(account)
								    			.setIcon(android.R.drawable.ic_menu_add)
								    			.setCancelable(true)
								    			.setMessage("New SIP account has been added.\nPlease complete your password and other settings!")
								    			.show();
										sipsettings_view.add("0", username, host, "5060", "", "1", "+", "1", "", "");
									}
								}
								else {
									alertDialog =
							    		new AlertDialog.Builder(Bridano.this)
							    			.setTitle("Warning!")
							    			.setIcon(android.R.drawable.ic_menu_add)
							    			.setCancelable(true)
							    			.setMessage("Wrong SIP Proxy host")
							    			.show();									
								}
							}
							else {
								alertDialog =
						    		new AlertDialog.Builder(Bridano.this)
						    			.setTitle("Warning!")
						    			.setIcon(android.R.drawable.ic_menu_add)
						    			.setCancelable(true)
						    			.setMessage("Wrong SIP username")
						    			.show();									
							}
						}
					})
					.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.show();			
		}		
		// SIP accounts Save
		if (id == 24) {
			if (sipsettings_view.Save())
				switchView(ViewTypes.CONTACTS);
		}		
		// Button Don't Save SIP settings
		if (id == 25) {
			switchView(ViewTypes.CONTACTS);  
			not_complete = false;   	
		}
		// About popup
		if (id == 90) {
			switchView(ViewTypes.ABOUT);   	
		}
		return true;
	}	
}
