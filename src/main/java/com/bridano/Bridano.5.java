package com.bridano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.FastXml;
import com.telnobex.TCPClientCallback;
import com.telnobex.TCPSocket;
import com.bridano.utils.LayoutUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class Bridano extends Activity implements TCPClientCallback
{
	public static boolean								FOREGROUND				= true;
	public static int									visible_rosters			= 0;
	
	static final Handler								uiHandler				= new Handler();
	static ChatManagerView								chat_manager_view		= null;
	public static boolean								IN_CALL					= false;
	public static boolean								INITIALIZED				= false;

	public SharedPreferences							preferences;
	View[]												rosterListViews;
	RosterDataListAdapter[]								rosterModelViews;
	TitleBar[]											rosterNameViews;
	TCPSocket											xmpp_service_socket		= null;
	
	int													num_of_rosters			= Language.ROSTER_NAMES.length;
	Roster												roster					= new Roster(this);
	AlertDialog											alertDialog				= null;
	HorizontalScrollView								contact_hv				= null;
	Toast												toast					= null;
	public String										action_jid				= "";
	public RosterItem									action_item				= null;
	public int											action_icon				= -1;

	public View createRosterList(final int N)
	{
		final LinearLayout mainpanel = new LinearLayout(this);

		/* Build rosters view */
		final ListView listview = new ListView(this);
		LayoutUtils.Layout.WidthFill_HeightFill.applyViewGroupParams(mainpanel);
		LayoutUtils.Layout.WidthFill_HeightFill.applyLinearLayoutParams(listview);
		bindListViewToAdapter(this, listview, N);
		mainpanel.addView(listview);

		return mainpanel;
	}
	private void bindListViewToAdapter(final Bridano ctx, final ListView listview, final int N)
	{
		rosterModelViews[N] = new RosterDataListAdapter(ctx, listview, getRosterNtoContactType(N));
		listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView parentView, View childView, int position, long id)
			{
				rosterModelViews[N].setSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView parentView)
			{
				rosterModelViews[N].setSelected(-1);
			}
		});
	}
	public RosterItem.ContactTypes getRosterNtoContactType(int N)
	{
		RosterItem.ContactTypes t;
		switch (N)
		{
			case 0:
			{
				t = RosterItem.ContactTypes.jabber;
				break;
			}
			case 1:
			{
				t = RosterItem.ContactTypes.gtalk;
				break;
			}
			case 2:
			{
				t = RosterItem.ContactTypes.msn;
				break;
			}
			case 3:
			{
				t = RosterItem.ContactTypes.yahoo;
				break;
			}
			case 4:
			{
				t = RosterItem.ContactTypes.icq;
				break;
			}
			case 5:
			{
				t = RosterItem.ContactTypes.aim;
				break;
			}
			case 6:
			{
				t = RosterItem.ContactTypes.gizmo;
				break;
			}
			case 7:
			{
				t = RosterItem.ContactTypes.bridano;
				break;
			}
			case 8:
			{
				t = RosterItem.ContactTypes.conference;
				break;
			}
			case 9:
			{
				t = RosterItem.ContactTypes.talkster;
				break;
			}
			case 10:
			{
				t = RosterItem.ContactTypes.sip;
				break;
			}
			case 11:
			{
				t = RosterItem.ContactTypes.phone;
				break;
			}
			default:
			{
				t = RosterItem.ContactTypes.jabber;
				break;
			}
		}
		return t;
	}
	public int getRosterN(String FullJid)
	{
		int N = 0;
		switch (RosterItem.GetJIDType(FullJid))
		{
			case jabber:
			{
				N = 0;
				break;
			}
			case gtalk:
			{
				N = 1;
				break;
			}
			case msn:
			{
				N = 2;
				break;
			}
			case yahoo:
			{
				N = 3;
				break;
			}
			case icq:
			{
				N = 4;
				break;
			}
			case aim:
			{
				N = 5;
				break;
			}
			case gizmo:
			{
				N = 6;
				break;
			}
			case bridano:
			{
				N = 7;
				break;
			}
			case conference:
			{
				N = 8;
				break;
			}
			case talkster:
			{
				N = 9;
				break;
			}
			case sip:
			{
				N = 10;
				break;
			}
			case phone:
			{
				N = 11;
				break;
			}
			default:
			{
				N = 0;
				break;
			}
		}
		return N;
	}
	public void enforceRosterUpdate(boolean HardUpdate)
	{
		if (!INITIALIZED || (!HardUpdate && !roster.needsUpdate()) || IN_CALL)
			return;
		if (FOREGROUND)
		{
			roster.Wait();
			for(int i = 0; i < num_of_rosters; i++)
			{
				if(rosterModelViews[i] != null)
				{
					rosterModelViews[i].Wait();
					rosterModelViews[i]._indexes.clear();
					rosterModelViews[i]._hidden = 0;
				}
			}			
			Set<String> keyset = roster._data.keySet();
			Iterator<String> iter = keyset.iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				RosterItem item = roster._data.get(key);
				for (int i = 0; i < num_of_rosters; i++)
				{
					if(rosterModelViews[i] != null)
					{
						if (rosterModelViews[i].filter.isVisible(item))
							rosterModelViews[i]._indexes.add(key);
						else if(rosterModelViews[i].my_contact_type == item.contact_type)
							rosterModelViews[i]._hidden++;
					}	
				}
			}
			roster.dirty = false;
			for(int i = 0; i < num_of_rosters; i++)
			{
				if(rosterModelViews[i] != null)
					rosterModelViews[i].Signal();
			}
			roster.Signal();			
			Runnable UI = new Runnable()
			{
				@Override
				public void run()
				{
					for(int i = 0; i < num_of_rosters; i++)
					{
						if(rosterModelViews[i] != null)
							rosterModelViews[i].setUpdateSize();
					}
				}
			};
			uiHandler.post(UI);
		}

		/* Non-empty rosters are placed side by side, one screen width per column */
		int col = 0;
		for (int i = 0; i < num_of_rosters; i++)
		{
			final int listIndex = i;
			if(rosterModelViews[i] == null)
				continue;
			final int mid_col = col;
			final int itemCount = rosterModelViews[listIndex].getCount() - 2;
			Runnable UI = new Runnable()
			{
				@Override
				public void run()
				{
					if (itemCount > 0)
					{
						rosterListViews[listIndex].setVisibility(View.VISIBLE);
						rosterNameViews[listIndex].show();
					}
					else
					{
						rosterListViews[listIndex].setVisibility(View.GONE);
						rosterNameViews[listIndex].hide();
					}
					rosterNameViews[listIndex].setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH, 32, mid_col * Device.SCREEN_WIDTH, 0));
					rosterListViews[listIndex].setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH, -1, mid_col * Device.SCREEN_WIDTH, 32));
					rosterModelViews[listIndex].notifyDataSetChanged();
				}
			};
			uiHandler.post(UI);
			if(itemCount > 0)
				col++;
		}
		visible_rosters = col;
		roster.setUpdated();
		if (FOREGROUND)
		{
			Runnable UI = new Runnable()
			{
				@Override
				public void run()
				{
					chat_manager_view.refresh();
				}
			};
			uiHandler.post(UI);
		}
	}
	public View findCurrentlyViewableRoster()
	{
		for(int i = 0; i < num_of_rosters; i++)
		{
			View list = rosterListViews[i];
			if(list != null)
			{
				if(Math.abs(list.getLeft() - contact_hv.getScrollX()) < Device.SCREEN_WIDTH/2)
					return list;
			}
		}
		return null;
	}
	public void SaveStarrs()
	{
		preferences = getSharedPreferences("Bridano", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("Starrs", roster.SaveStarrToString());
		editor.commit();		
	}
	public void createActionsMenuFor(String Jid, final int Position, final int IconId, final RosterItem item)
	{
		action_jid = Jid;
		action_item = item;
		action_icon = IconId; 
		HashMap<String, Object> map;
		Vector<HashMap<String, Object>> actions_list = new Vector<HashMap<String, Object>>();
		
		if (item.contact_type == RosterItem.ContactTypes.conference)
		{
			map = new HashMap<String, Object>();
			map.put("id", "join");
			map.put("icon", android.R.drawable.ic_menu_directions);
			map.put("label", "Join");
			actions_list.add(map);
		}
		else
		{
			map = new HashMap<String, Object>();
			map.put("id", "call");
			map.put("icon", android.R.drawable.ic_menu_call);
			map.put("label", "Call");
			actions_list.add(map);
	
			map = new HashMap<String, Object>();
			map.put("id", "chat");
			map.put("icon", R.drawable.chat_bubble);
			map.put("label", "Chat");
			actions_list.add(map);
			
			map = new HashMap<String, Object>();
			map.put("id", "send");
			map.put("icon", android.R.drawable.ic_menu_send);
			map.put("label", "Send file");
			actions_list.add(map);
		}
		
		map = new HashMap<String, Object>();
		map.put("id", "details");
		map.put("icon", android.R.drawable.ic_menu_info_details);
		map.put("label", "Details");
		actions_list.add(map);

		map = new HashMap<String, Object>();
		if (roster._starr.contains(Jid))
		{
			map.put("id", "starr");
			map.put("icon", R.drawable.star_big_grey);
			map.put("label", "UnStarr");
		}
		else
		{
			map.put("id", "starr");
			map.put("icon", R.drawable.star_big_grey);
			map.put("label", "Starr");
		}
		actions_list.add(map);

		map = new HashMap<String, Object>();
		map.put("id", "rename");
		map.put("icon", android.R.drawable.ic_menu_edit);
		map.put("label", "Rename");
		actions_list.add(map);		

		map = new HashMap<String, Object>();
		map.put("id", "delete");
		map.put("icon", android.R.drawable.ic_menu_delete);
		map.put("label", "Delete");
		actions_list.add(map);

		String[] from = {"id", "icon", "label"};
		SimpleAdapter actions_adapter = new SimpleAdapter(this, actions_list, R.layout.list_row, from, new int[] {R.id.id, R.id.icon, R.id.label});
		
		ListView lv = new ListView(this);
		lv.setAdapter(actions_adapter);
		alertDialog = new AlertDialog.Builder(this)
		.setTitle(item.GetDisplay())
		.setCancelable(true)
		.setIcon(IconId)
		.setView(lv)
		.show();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
				if(view != null)
				{
					String command = ((TextView)(view.findViewById(R.id.id))).getText().toString();
					if(alertDialog != null)
						alertDialog.dismiss();
					if (command.equals("delete"))
					{
						alertDialog = new AlertDialog.Builder(Bridano.this)
						.setTitle(action_item.GetDisplay())
						.setMessage("Confirm detetion of this contact?")
						.setCancelable(true)
						.setIcon(android.R.drawable.ic_menu_delete)
						.setPositiveButton("Delete", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								if(xmpp_service_socket != null)
									xmpp_service_socket.Write("<remove jid='"+RosterItem.GetJID(action_jid)+"'/>");
							}
						})
						.setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton){}
						})
						.show();
					}
					if (command.equals("rename"))
					{
						final LinearLayout v = (LinearLayout) View.inflate(Bridano.this, R.layout.one_line_input, null);
						((TextView)(v.findViewById(R.id.input_label))).setText("New name for this contact:");
						((EditText)(v.findViewById(R.id.input))).setHint("");
						final String type = ""+action_item.contact_type;
						alertDialog = new AlertDialog.Builder(Bridano.this)
						.setTitle(action_item.GetDisplay())
						.setCancelable(true)
						.setIcon(android.R.drawable.ic_menu_edit)
						.setView(v)
						.setPositiveButton("Rename", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								String name = FastXml.xmlEscape(((EditText)(v.findViewById(R.id.input))).getText().toString());
								if(xmpp_service_socket != null)
									xmpp_service_socket.Write("<rename jid='"+RosterItem.GetJID(action_jid)+"' type='"+type+"'>"+name+"</rename>");
							}
						})
						.setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton){}
						})
						.show();
					}
					if (command.equals("starr"))
					{
						enforceRosterUpdate(true);
						if (roster._starr.contains(action_jid))
						{
							roster._starr.remove(action_jid);
							toast = Toast.makeText(Bridano.this, "Contact has been UnStarred!", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							if(xmpp_service_socket != null)
								xmpp_service_socket.Write("<unstarr jid='"+action_jid+"'/>");
						}
						else
						{
							roster._starr.add(action_jid);
							toast = Toast.makeText(Bridano.this, "Contact has been Starred! You will receive notifications about contact's presence updates.", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							if(xmpp_service_socket != null)
								xmpp_service_socket.Write("<starr jid='"+action_jid+"'/>");
						}
						SaveStarrs();
					}
					if (command.equals("details"))
						showDetails();
					if (command.equals("chat"))
					{
						Bridano.chat_manager_view.getChat(action_item);
						switchView(ViewTypes.CHATS);
						Bridano.chat_manager_view.scrollToChat(action_jid);
					}
					if (command.equals("send"))
						showFileTransfer("");
					if (command.equals("call"))
					{
						String callable_jid = action_item.GetCallableFullJID();
						if(xmpp_service_socket != null)
							xmpp_service_socket.Write("<call jid='"+callable_jid+"'/>");
						if(action_item.contact_type == RosterItem.ContactTypes.phone || action_item.contact_type == RosterItem.ContactTypes.sip || action_item.contact_type == RosterItem.ContactTypes.talkster)
							switchView(ViewTypes.DIALER);
					}
					if (command.equals("join"))
					{
						if(action_item.contact_type == RosterItem.ContactTypes.conference)
							joinConferenceRoom(action_item);
					}							
				}
			}
		});
	}
	public void createFeaturesMenu()
	{
		HashMap<String, Object> map;
		Vector<HashMap<String, Object>> actions_list = new Vector<HashMap<String, Object>>();

		map = new HashMap<String, Object>();
		map.put("id", "status");
		map.put("icon", android.R.drawable.ic_menu_my_calendar);
		map.put("label", "Change status");
		actions_list.add(map);

		map = new HashMap<String, Object>();
		map.put("id", "discovery");
		map.put("icon", android.R.drawable.ic_menu_mapmode);
		map.put("label", "Service Discovery");
		actions_list.add(map);
		
		map = new HashMap<String, Object>();
		map.put("id", "vcard");
		map.put("icon", android.R.drawable.ic_menu_camera);
		map.put("label", "Set my vCard/Avatar");
		actions_list.add(map);		
	
		String[] from = {"id", "icon", "label"};
		SimpleAdapter actions_adapter = new SimpleAdapter(this, actions_list, R.layout.list_row, from, new int[] {R.id.id, R.id.icon, R.id.label});
		
		ListView lv = new ListView(this);
		lv.setAdapter(actions_adapter);
		alertDialog = new AlertDialog.Builder(this)
		.setTitle("Features:")
		.setCancelable(true)
		.setView(lv)
		.show();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
				String cmd = ((TextView)(view.findViewById(R.id.id))).getText().toString();
				if(alertDialog != null)
					alertDialog.dismiss();
				if (cmd.equals("status"))
					showChangeStatus();
				else if(cmd.equals("vcard"))
					showMyVCard();
			}
		});
	}

	public enum ViewTypes
	{
		CONTACTS,
		CHATS,
		SETTINGS,
		DIALER,
		SIP,
		ABOUT,
		CAMERA,
		FSBROWSER,
		PROGRESSBAR
	}
}
