package com.bridano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import com.telnobex.TCPClientCallback;
import com.telnobex.TCPClientSocket;
import com.telnobex.TCPSocket;
import com.telnobex.ZThread;
import com.telnobex.ZTime;
import com.telnobex.ZTimer;
import com.telnobex.ZTimerManager;
import com.telnobex.ZTimerTrigger;

public class Bridano extends Activity implements TCPClientCallback
{
  //=== Globals ================================================================
  public static Bridano context = null;
  public static InputMethodManager imm = null;

  public static boolean ROSTER_LOADED = false;
  public static boolean PRESENCE_LOADED = false;
  public static boolean FOREGROUND = true;
  public static int visible_rosters = 0;
  static final Handler uiHandler = new Handler();
  public static LinearLayout contact_view = null;
  public static boolean IN_CALL = false;
  public static boolean SCREEN_BLOCKED = false;
  public static boolean SCREEN_TOUCHED = false;
  public static boolean INITIALIZED = false;

  //vibration patterns
  public static long[] vibro_sequence_notification = {300L, 200L, 300L, 200L};
  public static long[] vibro_sequence_call = {1000L, 1000L, 1000L, 1000L, 1000L, 1000L};
  
  //=== Variables ==============================================================
  Device     device = null;
  
  //other
  public static String user_homepage    = "https://www.messenger.example";
  public static boolean vibrate         = true;
  public boolean lock_screen     = true;
  
  public int autoaway_interval   = 300; //5 minutes
  public String autoaway_status  = "";
  
  public static final String PREF_FILE_NAME  = "Bridano";
  public SharedPreferences preferences;

  //capabilities extension sent with presence
  String presence_ext = "<c xmlns='http://jabber.org/protocol/caps' ext='sidebar voice-v1' node='http://www.google.com/xmpp/client/caps' ver='1.0.0.86'/>";

  //account
  public String username = "";
  public String realm = "";
  public String password = "";
  public String my_jid = "";
  public String my_vcard = "";
  public String my_vcard_hash = "";
	
  //my presence
  public boolean hide_offline = true;
  
  //autoaway
  public boolean autoaway_has_input = false;
  public boolean autoaway_is_on = false;
  public RosterItem autoaway_old_roster_item = new RosterItem();
  public ZTime autoaway_last_input = new ZTime();
  
  //presence settings
  public int presence_priority = 0;
  
  //play notifications
  public PlaySound play = null;
  
  //history
  public History history = new History(this);

  public static final String TELNOBEX_SERVICE = "service@voipgateway.example";
  public static final String TELNOBEX_DOMAIN = "voipgateway.example";
  public static final String TXT_SIP_PROVIDERS_PROCESSED = "get_sip_providers_processed";
  
  public static final String TXT_PERSONAL_ACCOUNT_PAGE = "*Your personal account page:*";
  public static final String TXT_BALANCE = "*Your balance:*";
  
  //my info
  public RosterItem my_roster_item = new RosterItem();
  
  //action screen
  public String action_jid = "";
  public RosterItem action_item = null;
  public ChatView action_chat = null;
  public int action_icon = -1;
  
  //active call
  public RosterItem active_call_item = null;
  public String active_call_barejid = "", active_call_fulljid = "";
  public String active_call_session_id = "";
  public String incoming_call_session_id = "";
	
	//=== Constants ==============================================================
	//account types
  public static final int account_type_gtalk = 2;
  public static final int account_type_jabber = 3;
  public static final int account_type_new = 4;
  public static final int account_type_bridano = 1;
  
  public boolean not_complete = false;

  //touch tracking
  public float touch_event_start_x = 0.0F;
  public float touch_event_start_y = 0.0F;
  public long touch_event_down_time = 0L;
  
  public boolean WAITING_SIP = false;
  
  public String user_balance = 	"00.00";
  
   //----------------------------------------------------------------------------
  public enum ViewTypes { CONTACTS, CHATS, SETTINGS, DIALER, SIP, ABOUT, CAMERA, FSBROWSER, PROGRESSBAR }
  ViewTypes CURRENT_VIEW, PREVIOUS_VIEW;
  
  public void switchView(ViewTypes T)
  { 
	  this.CURRENT_VIEW = T;
	  
	  refreshView();

	  if (T==ViewTypes.CONTACTS)    this.setContentView(this.contact_view);
	  else if (T==ViewTypes.CHATS)  this.setContentView(this.chat_view);
	  else if (T==ViewTypes.SETTINGS)  this.setContentView(this.settings_view);
	  else if (T==ViewTypes.DIALER)  this.setContentView(this.dialer_view);
	  else if (T==ViewTypes.SIP)  this.setContentView(this.sipsettings_view);
	  else if (T==ViewTypes.ABOUT)  this.setContentView(this.about_view);
	  else 
	  {		  
		  if ((T==ViewTypes.CAMERA) || (T==ViewTypes.FSBROWSER))
		  {}
    	else
    	{
    		this.progressBar = new MyProgressBar(this, "bridano_splash");
    		this.progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));    	
    		this.setContentView(this.progressBar);
    	}
		  
	  }
		 
	onCreateOptionsMenu(this.menu);

  }
  
  //-- Settings
  SettingsManager settings_view = null;
  SIPSettingsManager sipsettings_view = null;
  public void createSettingsLayout() {
	  this.settings_view = new SettingsManager(this);
  }
  
  //-- ChatView list
  LinearLayout chat_view = null;  
  static ChatManagerView chat_manager_view = null;
  
  public void createChatLayout() {
	  
	  //chat views
	  this.chat_manager_view = new ChatManagerView(this);

	  //==[Back ground]===========================================================
	  this.chat_view = new LinearLayout(this);
    this.chat_view.setOrientation(LinearLayout.VERTICAL);

    ImageView edit_icon = new ImageView(this);
    edit_icon.setImageResource(android.R.drawable.ic_menu_edit);
    edit_icon.setOnClickListener(new View.OnClickListener() { 
  	      @Override public void onClick(View v) { 
  	      	
  	      	ChatView w = Bridano.chat_manager_view.findCurrentlyViewable();
  	      	if (w!=null)
  	      	{
  	      		Bridano.chat_manager_view.hideInputs();
  	      		w.input.setVisibility(View.VISIBLE);
  	      	}
  	      			      	
  	      }
  	  	}
  	  );
    edit_icon.setOnLongClickListener(new View.OnLongClickListener() {
	      @Override  public boolean onLongClick(View v) { 
	    	  	
		      	ChatView w = Bridano.chat_manager_view.findCurrentlyViewable();
		      	if (w!=null)
		      	{
		      		Bridano.chat_manager_view.hideInputs();
		      		w.input.setVisibility(View.VISIBLE);
		      	}

      		return true;  
      	}
  	  	}
  	  );
    
    
    //==[Title bar]=============================================================
    this.chat_title = new TitleBar(this, "Bridano " + Device.VERSION + " -- Active Chats", AbsoluteLayout.LayoutParams.FILL_PARENT, 32, "titlebar_bg_white", "bridano24", edit_icon);
		this.chat_title.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
		this.chat_title.show();

		//bubbles
		this.chat_bubbles = new BubbleView(this);
        
		this.chat_view.addView(this.chat_title);
		this.chat_view.addView(this.chat_bubbles);
		this.chat_view.addView(this.chat_manager_view);
	}

  //-- Dialer
  DialerView dialer_view = null;
  public void createDialerLayout() {
	  this.dialer_view = new DialerView(this);
  }
  
    
  TitleBar contact_title = null;
  TitleBar chat_title = null;
	HorizontalScrollView contact_hv = null;
  BubbleView contact_bubbles = null;
  BubbleView chat_bubbles = null;
  
  //-- About
  AboutView about_view = null;
  public void createAboutView() {
	  this.about_view = new AboutView(this);
  }
  
  
  CameraManager camera = null;

  FSBrowserView fsbrowser = null;

  //-- Rosters
  int num_of_rosters = Language.ROSTER_NAMES.length;
  Roster roster = new Roster(this);
  
  View[] rosterListViews = null;

  RosterDataListAdapter[] rosterModelViews = null;
    
  TitleBar[] rosterNameViews = null;

  public void createRosterLayout() {

    AbsoluteLayout al = new AbsoluteLayout(this);

    this.rosterListViews = new View[this.num_of_rosters];
    this.rosterModelViews = new RosterDataListAdapter[this.num_of_rosters];
    this.rosterNameViews = new TitleBar[this.num_of_rosters];

    //one list and one tab title per roster, laid out side by side
    for (int i=0; i<this.num_of_rosters; i++)
    {
      this.rosterListViews[i] = createRosterList(i);
      this.rosterListViews[i].setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH, AbsoluteLayout.LayoutParams.FILL_PARENT, Device.SCREEN_WIDTH*i, 32));
      this.rosterModelViews[i]._listview.setFocusableInTouchMode(false);
      this.rosterModelViews[i]._listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      this.rosterModelViews[i]._listview.setCacheColorHint(0);
      this.rosterModelViews[i]._listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView parent, View view, int position, long id) {

          if (view instanceof RosterDataListAdapter.RosterRendererView)
          {
            String jid = ((RosterDataListAdapter.RosterRendererView) view).jid;
            RosterItem item = ((RosterDataListAdapter) ((ListView) parent).getAdapter()).getItem(jid);
            int myindex = ((RosterDataListAdapter.RosterRendererView) view).myindex;
            if ((myindex>=0)&&(item!=null))
            {
              int icon = Bridano.this.getResources().getIdentifier(item.GetIcon(), "drawable", "com.bridano");
              Bridano.this.createActionsMenuFor(jid, myindex, icon, item);
            }
          }

        }
      });
      al.addView(this.rosterListViews[i]);

      this.rosterNameViews[i] = new TitleBar(this, Language.ROSTER_NAMES[i], Device.SCREEN_WIDTH, 32, "tab_orange", Language.ROSTER_ICONS[i], null);
      this.rosterNameViews[i].setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, 32, Device.SCREEN_WIDTH*i, 0));
      al.addView(this.rosterNameViews[i]);
    }

    this.contact_hv = new HorizontalScrollView(this);
    this.contact_hv.addView(al);

    Bridano.contact_view = new LinearLayout(this);
    Bridano.contact_view.setOrientation(LinearLayout.VERTICAL);

    ImageView search_icon = new ImageView(this);
    search_icon.setImageResource(android.R.drawable.ic_search_category_default);
    search_icon.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            Bridano.this.search.show();
          }
        }
      );
    search_icon.setOnLongClickListener(new View.OnLongClickListener() {
          @Override public boolean onLongClick(View v) {
            Bridano.this.search.show();
            return true;
          }
        }
      );

    //==[Title bar]=============================================================
    this.contact_title = new TitleBar(this, "Bridano " + Device.VERSION + " -- Contacts", AbsoluteLayout.LayoutParams.FILL_PARENT, 32, "titlebar_bg_white", "bridano24", search_icon);
    this.contact_title.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
    Bridano.contact_view.addView(this.contact_title);
    this.contact_title.show();

    //bubbles
    this.contact_bubbles = new BubbleView(this);
    Bridano.contact_view.addView(this.contact_bubbles);

    //search box, hidden until requested
    this.search = new SearchBox(this, "Enter text to search contact", 0, 0, -1, -1, android.R.drawable.ic_menu_close_clear_cancel);
    this.search.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
    Bridano.contact_view.addView(this.search);
    this.search.hide();

    Bridano.contact_view.addView(this.contact_hv);
  }
	
  //icons
  SearchBox search = null;
  
  //misc
	android.widget.Toast toast = null;
	
	//Menues
  Menu menu = null;
  ContextMenu context_menu = null;

	//Alerts
  AlertDialog alertDialog = null;
	ProgressDialog progressDialog = null;
  MyProgressBar progressBar = null;
  
  ZTimerManager timers = new ZTimerManager();
  
  public SensorManager sensor_manager = null;
  public SensorEventListener sensor_listener = null;
  public Sensor sensor = null;
  
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    Bridano.INITIALIZED = false;
    Bridano.context = this;   

    this.device = new Device();
    this.device.Reload(this);
    
    //set play
    this.play = new PlaySound(this);
    
    //for now partial view just Bridano screen pic whille initializing
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    createAboutView();
    setContentView(this.about_view);
  
    //delay the initialization so the splash screen is shown first
    new Thread(){
    	@Override public void run()
    	{
        ZThread.Sleep(1000);
        Runnable x = new Runnable() { @Override public void run() { Start(); } };
        Bridano.uiHandler.post(x);
    	}
    }.start();


  }
	
  public void Start() {

    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    //a progress view shown while the app starts up
		this.progressBar = new MyProgressBar(this, "bridano_splash");
		this.progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));    	

		switchView(ViewTypes.PROGRESSBAR);
    
  	createChatLayout();    
    createRosterLayout();
		
    this.my_roster_item.SetContactType(RosterItem.ContactTypes.bridano);
    this.my_roster_item.SetPresenceStatus("Not connected");
    this.my_roster_item.SetPresenceType(RosterItem.PresenceTypes.offline);
    
    //Initialize title bar
    UpdateMyStatusAndTitle(this.my_roster_item, false);
    
    //create settings
    createSettingsLayout();
    //create dialer
    createDialerLayout();
    
    //init sensor, used to lock the screen while in a call
    this.sensor_manager = (SensorManager) getSystemService(SENSOR_SERVICE);
    this.sensor = this.sensor_manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    if (this.sensor!=null)
    {
    	this.sensor_listener = 
      new SensorEventListener() {
            @Override public void onAccuracyChanged(Sensor S, int I) { }
            @Override public void onSensorChanged(SensorEvent event) {
       	 
       	 		float ax = Math.abs(event.values[1]);
       	 		if (!Bridano.SCREEN_BLOCKED)
       	 		{
       	 			if ((ax>99)&&(Bridano.IN_CALL)&&(lock_screen))
       	 			{
       	 				PREVIOUS_VIEW = CURRENT_VIEW;
       	 				switchView(ViewTypes.ABOUT);
       	 				Bridano.SCREEN_BLOCKED = true;
       	 			}
       	 		}
       	 		else
       	 		{
       	 			if (ax<80)
       	 			{
       	 				switchView(PREVIOUS_VIEW);
       	 				Bridano.SCREEN_BLOCKED = false;
       	 			}
       	 		}

           }
      };
  	this.sensor_manager.registerListener(this.sensor_listener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    
    //an auto-away checker
    final Runtime rt = Runtime.getRuntime();
    this.timers.getTimer("AUTOAWAY_CHECK").setTrigger(1*1000*1000, new ZTimerTrigger() { @Override public void onTrigger(ZTime Curtime, String TimerName, ZTimer Timer) {
    	 
    	 if (Bridano.this.autoaway_has_input)
    	 {
    		 Bridano.this.autoaway_has_input = false;
    		 Bridano.this.autoaway_last_input = Curtime;  //update
    		 
    		 
    		 if (Bridano.this.autoaway_is_on)
    		 {
    			 Bridano.this.autoaway_is_on = false;
    			 Runnable ShowDialog = new Runnable() { @Override	public void run()	{ Bridano.this.UpdateMyStatusAndTitle(Bridano.this.autoaway_old_roster_item); } };
    			 Bridano.uiHandler.post(ShowDialog);
    		 }
    		 
    	 } else
    	 {
    		 if (!Bridano.this.autoaway_is_on)
    		 {
    				 if ((Curtime.GetTimestamp()-Bridano.this.autoaway_last_input.GetTimestamp()) > Bridano.this.autoaway_interval*1000000L)
    				 {
    					 Bridano.this.autoaway_is_on = true;
    					 Bridano.this.autoaway_old_roster_item = Bridano.this.my_roster_item;
    					 
		    			 final RosterItem away_item = new RosterItem(
		    					 Bridano.this.my_roster_item.bare_jid, 
		    					 Bridano.this.my_roster_item.contact_type, 
		    					 "",
		    					 RosterItem.PresenceTypes.away, 
		    					 Bridano.this.autoaway_status
		    			 );
		    			 
		    			 Runnable ShowDialog = new Runnable() { @Override	public void run()	{ Bridano.this.UpdateMyStatusAndTitle(away_item); } };
		    			 Bridano.uiHandler.post(ShowDialog);

    				 }
    		 }
    	 }
    	 
    	 Timer.setTrigger(1*1000*1000);
    }});
    
  	//start XMPPService
  	new Thread(){
  		
  		@Override public void run()
  		{
        Intent intent = new Intent(Bridano.this, XMPPService.class);
        intent.putExtra("XMPPServiceListenerPort", "22334");
        startService(intent);
  		}
    	
  	}.start();
    

    this.xmpp_sc = new TCPClientSocket(Device.netcon, "127.0.0.1", "22334", this);
  	this.xmpp_sc.StartConnection();

  	PRESENCE_LOADED = false;
  	ROSTER_LOADED = false;
  	

  	if (this.not_complete)
  	{

    	if (this.toast!=null) this.toast.cancel();
		  this.toast = android.widget.Toast.makeText(this, "Your account settings are not complete!", Toast.LENGTH_SHORT);
		  this.toast.setGravity(Gravity.CENTER, 0, 0);
		  this.toast.show();

  	  switchView(ViewTypes.SETTINGS);
  	}
  	
  	//presence enforcement timer
	  this.timers.getTimer("PRESENCE").setTrigger(2*1000*1000, new ZTimerTrigger() { @Override public void onTrigger(ZTime Curtime, String TimerName, ZTimer Timer) { 
	  	enforceRosterUpdate(true);
	    } 
	  });

	  //roster update timer
	  this.timers.getTimer("ROSTER").setTrigger(1*1000*1000, new ZTimerTrigger() { @Override public void onTrigger(ZTime Curtime, String TimerName, ZTimer Timer) {
			enforceRosterUpdate(true); 
		}});
	  

	  //handle data passed in the launch intent
	  Intent myintent = getIntent();
	  if (myintent.getStringExtra("data")!=null) onNewIntent(myintent);


	  INITIALIZED = true;

  }
  
  TCPClientSocket xmpp_sc = null;
  TCPSocket xmpp_service_socket = null;
  
  String tcp_ring_buffer = "";
  
}
