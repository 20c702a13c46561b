package com.bridano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.FastXml;
import com.telnobex.TCPClientCallback;
import com.telnobex.TCPClientSocket;
import com.telnobex.TCPSocket;
import com.telnobex.ZThread;
import com.telnobex.ZTime;
import com.telnobex.ZTimerManager;
import java.net.Socket;

public class Bridano extends Activity implements TCPClientCallback  {

	public enum ViewTypes { 
		CONTACTS, CHATS, SETTINGS, DIALER, SIP, ABOUT, CAMERA, FSBROWSER, PROGRESSBAR
	}
	
	// Variables
    public static boolean FOREGROUND = true; // True while the activity is in the foreground

    static final Handler uiHandler = new Handler();
    static ChatManagerView chat_manager_view = null;
    public static boolean IN_CALL = false;

    // True while a touch on the screen is in progress
    public static boolean SCREEN_TOUCHED = false;

	ViewTypes CURRENT_VIEW; 
	
	Device device = null; // The main class for managing device capabilities such as screen size, netcon object etc.

	ZTimerManager timers = new ZTimerManager();
	
    //Networking
    TCPClientSocket xmpp_sc = null; // Socket client for the XMPP service
    TCPSocket xmpp_service_socket = null; // Socket we talk with. Null when in search of XMPP service.
    String tcp_ring_buffer = "";
	
	//Views
	Roster roster = new Roster(this);    
	AboutView about_view = null;
	CameraManager camera = null;
	FSBrowserView fsbrowser = null;
	SettingsManager settings_view = null;
	SIPSettingsManager sipsettings_view = null;
	DialerView dialer_view = null;
	AlertDialog alertDialog = null;
	MyProgressBar progressBar = null;
	TitleBar contact_title = null;
	TitleBar chat_title  = null;
    HorizontalScrollView contact_hv = null;
	BubbleView contact_bubbles = null;
	BubbleView chat_bubbles = null;
	SearchBox search = null;
	Toast toast = null;
	
    // Sensor
    public SensorManager sensor_manager = null;
    public SensorEventListener sensor_listener = null;
    public Sensor sensor = null;
    
    // Variables that need to be global
    public RosterItem action_item = null;
    public ChatView action_chat = null;
    public String incoming_call_session_id = "";
    public boolean autoaway_has_input = false;
    public ZTime autoaway_last_input = new ZTime();
    
    public PlaySound play = null;
    
    public History history = new History(this);
    public boolean not_complete = false;
    
    /* Touch tracking for swipe detection */
    public float touch_event_start_x = 0;
    public float touch_event_start_y = 0;
    public long touch_event_down_time = 0;
    
	public 
	boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId()==31)
		{
	        ClipboardManager clip = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
	        clip.setText(((TextView)action_chat.action_view).getText());
	        
	        Toast t = Toast.makeText(this, "Message copied to clipboard", Toast.LENGTH_SHORT);
	        t.setGravity(Gravity.CENTER, 0,0);
			t.show();
			
			return true;					
		}
		// Delete a chat
		else if (item.getItemId()==41)
		{
			chat_manager_view.removeItem(action_item.bare_jid);
			return true;					
		}
		// Load history to a chat
		else if (item.getItemId()==42)
		{
			if (alertDialog!=null) alertDialog.dismiss();
	        final LinearLayout v = (LinearLayout)View.inflate(this, R.layout.one_line_input_numeric, null);
	        ((TextView)v.findViewById(R.id.input_label)).setText("How many lines of history to load ?");
	        ((EditText)v.findViewById(R.id.input)).setHint("");
			alertDialog = new AlertDialog.Builder(this)
				.setTitle(action_item.bare_jid)
				.setCancelable(true)
				.setView(v)
				.setIcon(android.R.drawable.ic_menu_save)
				.setPositiveButton("Load", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int lines;
					try {
						lines = Integer.parseInt(((EditText)v.findViewById(R.id.input)).getText().toString());
					} catch (NumberFormatException e) {
						return;
					}
					if (lines>0) action_chat.loadLines(lines);
				} })
				.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				} })
				.show();
			return true;
		}
		// Delete history
		else if (item.getItemId()==43)
		{
			if (alertDialog!=null) alertDialog.dismiss();
			alertDialog = new AlertDialog.Builder(this)
				.setTitle(action_item.bare_jid)
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_menu_delete)
				.setMessage("Confirm deletion of history file for this contact?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					action_chat.ll.removeAllViews();
					history.deleteFile(action_item.bare_jid);
				} })
				.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				} })
				.show();
			return true;
		}
		// Clear chat
		else if (item.getItemId()==44)
		{
			action_chat.ll.removeAllViews();
			return true;
		}
		// Show the input box of this chat and focus it
		else if (item.getItemId()==50)
		{
			chat_manager_view.hideInputs();
			action_chat.input.setVisibility(View.VISIBLE);
			action_chat.input.requestFocus();
			return true;
		}
		// Leave conference room
		else if (item.getItemId()==61)
		{
			chat_manager_view.removeItem(action_item.bare_jid);
			leaveConferenceRoom(action_item);
			return true;					
		}
		// Show conference room participants
		else if (item.getItemId()==62)
		{
			showConferenceParticipants(action_item);
			return true;					
		}
		// Change nick in this conference room
		else if (item.getItemId()==63)
		{
			showChangeNickAndPassword(action_item);
			return true;					
		}
		// Typical actions on main Roster
		else if (menuInfo.targetView instanceof RosterDataListAdapter.RosterRendererView)
		{
			String jid = ((RosterDataListAdapter.RosterRendererView)menuInfo.targetView).jid;
			return true;
		}
		return false;
	}
		
    public 
    boolean dispatchTouchEvent(MotionEvent ev) 
    {
    	// Always set to true user input (touch, trackball, kb, hw kb)
	    autoaway_has_input = true;
	    
	    // Touch started
	    if (ev.getAction()== MotionEvent.ACTION_DOWN)
	    {
	    	SCREEN_TOUCHED = true;
	    	touch_event_start_x = ev.getX();
	    	touch_event_start_y = ev.getY();
	    	touch_event_down_time = ev.getDownTime();
	    }
	    // Touch ended
	    else if (ev.getAction()==MotionEvent.ACTION_UP && ev.getY()>100)
        {
	    	SCREEN_TOUCHED = false;
            
	    	// Detect a slow horizontal swipe
	    	float deltaX = Math.abs(ev.getX() - touch_event_start_x);
	        float deltaY = Math.abs(ev.getY() - touch_event_start_y);
	        long deltaTime = ev.getEventTime() - touch_event_down_time; 
	        float velocityX = Math.abs(deltaX / deltaTime);
	        float velocityY = Math.abs(deltaY / deltaTime);
	        
	        if (CURRENT_VIEW==ViewTypes.CHATS 
	        		&& velocityX > velocityY && velocityX < 1f
		        		&& deltaX > 20) 
	        {
	        	ChatView chat = chat_manager_view.findCurrentlyViewable();
	        	if (chat!=null)
	            {
	        		chat_manager_view.scrollToChatX(chat);
	        	}
		        return false;
		     }
	        else if (CURRENT_VIEW==ViewTypes.CONTACTS
	        		&& velocityX > velocityY && velocityX < 1 && deltaX > 20)
	        {
	        	View roster = findCurrentlyViewableRoster();
	        	if (roster!=null)
	            {
	        		contact_hv.measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
	        		contact_hv.smoothScrollTo(roster.getLeft(), 0);
	        	}
	        	return false;
	        }
        }
        return super.dispatchTouchEvent(ev);
    }
    
    public 
    boolean dispatchTrackballEvent(MotionEvent ev) 
	{
    	// Always set to true user input (touch, trackball, kb, hw kb)
	    autoaway_has_input = true;
	    return super.dispatchTrackballEvent(ev);
	}

    public 
    boolean dispatchKeyEvent(KeyEvent ev) 
	{
    	// Always set to true user input (touch, trackball, kb, hw kb)
	    autoaway_has_input = true;
	    return super.dispatchKeyEvent(ev);
	}

	public
	boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean flag = false;
		
		if ((keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_CAMERA) 
				&& CURRENT_VIEW == ViewTypes.CAMERA && camera!=null) {
			flag = camera.onKeyDown(keyCode, event);
			return flag;
		}
		// Make call
		else if (keyCode==KeyEvent.KEYCODE_CALL)
    	{
			// If there is an incoming call, accept it
			if (incoming_call_session_id.length()>0)
			{
				if (xmpp_service_socket!=null) xmpp_service_socket.Write("<accept_call id='"+incoming_call_session_id+"'/>");
			}
			// Else make call
    		else
    		{
    			if (CURRENT_VIEW==ViewTypes.DIALER && IN_CALL==false)
    			{
					String number = dialer_view.dialer_input.getText().toString().replaceAll("\\ ", "");
					if (number.length()>0)
					{
						String callable_jid = number+"@telnobex.com/TelnoBex"; 
	        			if (xmpp_service_socket!=null) xmpp_service_socket.Write("<call jid='"+callable_jid+"'/>");
					}
    			}
    			else {
    				switchView (ViewTypes.DIALER);
    			}
    		}
   			flag = true;
    	}
		// End call
    	else if (keyCode==KeyEvent.KEYCODE_ENDCALL)
    	{
			if (incoming_call_session_id.length()>0)
			{
				if (xmpp_service_socket!=null) xmpp_service_socket.Write("<reject_call id='"+incoming_call_session_id+"'/>");			
			}
    		else switchView (ViewTypes.DIALER);
    		flag = true;
    	}
		// Increase call volume
		else if (keyCode==KeyEvent.KEYCODE_VOLUME_UP)
    	{
            int vol = play.adjustVolumeHigher();
    		if (xmpp_service_socket!=null) xmpp_service_socket.Write("<audio_volume vol='"+vol+"'/>");
    		flag = true;
    	}
		// Decrease call volume
    	else if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)
    	{
            int vol = play.adjustVolumeLower();
    		if (xmpp_service_socket!=null) xmpp_service_socket.Write("<audio_volume vol='"+vol+"'/>");
    		flag = true;
    	}
		// Search/view input search
    	else if (CURRENT_VIEW==ViewTypes.CONTACTS 
    			&& (!event.isSystem() && (keyCode<19 || keyCode>23) || event.isSystem() && keyCode==KeyEvent.KEYCODE_SEARCH)) 
    	{
    		search.show();
    		search.editview.onKeyDown(keyCode, event);
    		flag = true;
        }
		// Forward typing to the chat input
    	else if (CURRENT_VIEW==ViewTypes.CHATS 
    			&& (!event.isSystem() && (keyCode<19 || keyCode>23) || event.isSystem() && keyCode==KeyEvent.KEYCODE_SEARCH))
    	{
    		ChatView chat = chat_manager_view.findCurrentlyViewable();
    		if (chat!=null)
    		{
    			chat.input.setVisibility(View.VISIBLE);
                chat.input.requestFocus();
                chat.input_box.requestFocus();
    			chat.input_box.onKeyDown(keyCode, event);
    		}
	        flag = super.onKeyDown(keyCode, event);
    	}
		// Back
    	else if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		if (CURRENT_VIEW==ViewTypes.SETTINGS)
    		{
    			AlertDialog alert = new AlertDialog.Builder(this)
    					.setIcon(android.R.drawable.ic_dialog_alert)
    					.setTitle("Warning!")
    					.setMessage("Your modified settings have not yet been saved. Save settings and quit ?")
    					.setPositiveButton("Save and quit", new DialogInterface.OnClickListener() {
    					    public void onClick(DialogInterface dialog, int whichButton) {
    					    	if (settings_view.SavePreferences()) 
    			                {    	
    						       	if (settings_view.shall_restart)
    						       	{
    						       		
    						       		switchView(ViewTypes.PROGRESSBAR);
    									
    						       		new Thread() {
    											public void run() {
    									            Intent intent_s = new Intent(Bridano.this, XMPPService.class);
    									            stopService(intent_s);
    									            startService(intent_s);
    										}
    									}.start();
    						       	} else {
    						       		switchView(ViewTypes.CONTACTS);
    						       	}
    			                }
    					    }
    					})
		    			 .setNeutralButton("Don't save and quit", new DialogInterface.OnClickListener() {
		    					    public void onClick(DialogInterface dialog, int whichButton) {
		    					    	switchView(ViewTypes.CONTACTS);
		    					    	not_complete = false;
		    					    }
		    					})
    					
    					 .setNegativeButton("Proceed editing", new DialogInterface.OnClickListener() {
    					    public void onClick(DialogInterface dialog, int whichButton) {
    					    	// Nothing
    					    }
    					})
    					.create();
    			alert.show();
    		}
    		else if (CURRENT_VIEW==ViewTypes.SIP)
    		{
    			AlertDialog alert = new AlertDialog.Builder(this)
    					.setIcon(android.R.drawable.ic_dialog_alert)
    					.setTitle("Warning!")
    					.setMessage("Your modified settings have not yet been saved. Save settings and quit ?")
    					.setPositiveButton("Save and quit", new DialogInterface.OnClickListener() {
    					    public void onClick(DialogInterface dialog, int whichButton) {
    					    	if (sipsettings_view.Save())
    					    	{	
    					    		switchView(ViewTypes.CONTACTS);
    					    	}
    					    }
    					})
		    			 .setNeutralButton("Don't save and quit", new DialogInterface.OnClickListener() {
		    					    public void onClick(DialogInterface dialog, int whichButton) {
		    					    	switchView(ViewTypes.CONTACTS);
		    					    }
		    					})
    					
    					 .setNegativeButton("Proceed editing", new DialogInterface.OnClickListener() {
    					    public void onClick(DialogInterface dialog, int whichButton) {
    					    	// Nothing
    					    }
    					})
    					.create();
    			alert.show();
    		}
    		else if (CURRENT_VIEW==ViewTypes.CONTACTS)
    			moveTaskToBack(false);
    		else switchView(ViewTypes.CONTACTS);
    		flag = true;
    	}
    	
        return flag;
	}

    @Override
	public void onConfigurationChanged(Configuration Conf)
    {
    	super.onConfigurationChanged(Conf);
	    autoaway_has_input = true;
		device.Reload(this);
		switchView(CURRENT_VIEW);
	}
	
	public void refreshView()
	{
		if (CURRENT_VIEW==ViewTypes.CONTACTS) {
			search.refresh();
			contact_title.refresh();
			contact_bubbles.refresh();
			enforceRosterUpdate(true);
		} else if (CURRENT_VIEW==ViewTypes.CHATS) {
			chat_title.refresh();
			chat_bubbles.refresh();
		} else if (CURRENT_VIEW==ViewTypes.DIALER) {
				dialer_view.refresh();
		} else if (CURRENT_VIEW==ViewTypes.SIP) {
			if (sipsettings_view!=null)
				sipsettings_view.refresh();
		} else if (CURRENT_VIEW==ViewTypes.PROGRESSBAR) {
			progressBar.refresh();
		} else if (CURRENT_VIEW==ViewTypes.SETTINGS) {
			settings_view.refresh();
		} else if (CURRENT_VIEW==ViewTypes.ABOUT) {
			about_view.refresh();
		} else if (CURRENT_VIEW==ViewTypes.CAMERA) {
			if (camera!=null)
				camera.refresh();
		} else if (CURRENT_VIEW==ViewTypes.FSBROWSER) {
			if (fsbrowser!=null)
				fsbrowser.refresh();
		}
	}
    
	public void onPause() {
		super.onPause();
		FOREGROUND = false;
		// Notify XMPPService
    	if (xmpp_service_socket!=null) xmpp_service_socket.Write("<background/>");
	}
	
	public void onStart() {
		super.onStart();
		FOREGROUND = true;
	}
	
	public void onResume() {
		super.onResume();
		FOREGROUND = true;
		// Reset the autoaway input timer
		if (autoaway_last_input==null) autoaway_last_input = new ZTime();
		else autoaway_last_input.ReNew();
		// Notify XMPPService
       	if (xmpp_service_socket!=null) xmpp_service_socket.Write("<foreground/>");
		enforceRosterUpdate(true);
	}

	public void onRestart() {
		FOREGROUND = true;
		// Reset the autoaway input timer
		if (autoaway_last_input==null) autoaway_last_input = new ZTime();
		else autoaway_last_input.ReNew();
		super.onRestart();
	}

	public void onDestroy() {
		
		timers.close();
		
		// Unregister sensor listener
	    if (sensor!=null) {
            sensor_manager.unregisterListener(sensor_listener, sensor);
	    }
	    
		// Notify XMPPService
    	if (xmpp_service_socket!=null) xmpp_service_socket.Write("<background/>");
    	
    	// Disconnect from XMPPService
		if (xmpp_service_socket!=null) xmpp_service_socket.Close();
		
		// Disconnect from XMPPService listener
		if (xmpp_sc!=null) xmpp_sc.Terminate();

		super.onDestroy();
	}
	
	public void onNewIntent(Intent intent) 
	{
		// Open the chat of the contact passed in the "data" extra
		String from = intent.getStringExtra("data");
		if (from!=null && Roster._data.containsKey(from))
		{
			switchView(ViewTypes.CHATS);
			chat_manager_view.getChat(Roster._data.get(from));
			chat_manager_view.scrollToChat(from);
		}
	}

	public void onTCPConnectionFailed(String Host, String Port) 
	{
		Runnable ShowDialog = new Runnable() 
		{
			public void run() {
				if (alertDialog!=null) alertDialog.dismiss();
				alertDialog = new AlertDialog.Builder(Bridano.this)
					.setMessage("Cannot connect to XMPPService which supposed to be listening on 127.0.0.1:2334. Please check XMPPSevice settings and restart the application.")
					.setTitle("Unrecoverable error")
					.setCancelable(true)
					.show();
				switchView(ViewTypes.PROGRESSBAR);
			}
		};
    	uiHandler.post(ShowDialog);
	}

	public void onTCPConnectionEstablished(Socket Server, String Host, String Port) 
	{
		// Return if settings are not complete
		if (not_complete)
		{
			if (Device.netcon!=null) Device.netcon.syslog.Write("Bridano::onConnectionEstablished() settings are not complete, returning.");
			return;
		}
		
		// Attempt to close previous socket
        if (xmpp_service_socket!=null) xmpp_service_socket.Close();
        
        // Mount to service
        xmpp_service_socket = new TCPSocket(Device.netcon, Server);
        
        // Close the dialog
		Runnable ShowDialog = new Runnable() {
			public void run() {
				if (alertDialog!=null) alertDialog.dismiss();
			}
		};
    	uiHandler.post(ShowDialog);
	}

	public void onTCPReadTimeout() {
	}

	public void onTCPRead(byte[] Buffer, int Len) 
	{
        try {                
                String temp = new String(Buffer, 0, Len, "UTF-8");
                tcp_ring_buffer = tcp_ring_buffer + temp;
        } catch (java.lang.OutOfMemoryError e) {
        	xmpp_service_socket.Close();
        	finish();
        	return;
        } catch (Throwable e) {
        	System.gc();
        	ZThread.Sleep(2000);
        	xmpp_service_socket.Close();
        	return;
        }
        
        // Parse ring buffer and process each complete stanza
        int ret = 1;
        char[] c = tcp_ring_buffer.toCharArray();
        FastXml xml = new FastXml(c, 0,  c.length);
        while ((ret = xml.next(0))>=0) 
        {
        	// Process stanza
        	onStanza(xml);

        	// Cleanup buffer from processed character array
        	tcp_ring_buffer = tcp_ring_buffer.substring(ret);
        	// Update the parser with our new buffer
            c = tcp_ring_buffer.toCharArray();
            // Create a new parser object and cursor from the buffer
            xml = new FastXml(c, 0,  c.length);
        }
	}

	public void onTCPReadError(int Error) 
	{
		// Close socket
		if (xmpp_service_socket!=null){
				xmpp_service_socket.Close();
				xmpp_service_socket = null;
		}
		
		// Prompt user
		Runnable ShowDialog = new Runnable() {
			public void run() {
				if (alertDialog!=null) alertDialog.dismiss();
				if (toast!=null) toast.cancel();
				toast = Toast.makeText(Bridano.this, "Restarting XMPPService...", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				switchView(ViewTypes.PROGRESSBAR);
			}
		};
    	uiHandler.post(ShowDialog);
    	
        // Re-start XMPPService
        Intent intent = new Intent(this, XMPPService.class);
        intent.putExtra("XMPPServiceListenerPort", "22334");
    	startService(intent);
		
		// Attempt to reconnect to restarted service
		xmpp_sc = new TCPClientSocket(Device.netcon, "127.0.0.1", "22334", this);
        xmpp_sc.StartConnection();
        
	}
	
}
