package com.bridano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.bridano.RosterItem.ContactTypes;
import com.bridano.RosterItem.PresenceTypes;
import com.bridano.utils.LayoutUtils;
import com.bridano.utils.SimpleSHA1;
import com.telnobex.FastXml;
import com.telnobex.TCPClientCallback;
import com.telnobex.TCPClientSocket;
import com.telnobex.TCPSocket;
import com.telnobex.ZThread;
import com.telnobex.ZTime;
import com.telnobex.ZTimer;
import com.telnobex.ZTimerManager;
import com.telnobex.ZTimerTrigger;
import com.telnobex.utils.Base64;
import com.telnobex.utils.Utils;
import java.io.File;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * The activity implements TCPClientCallback, so the connector in xmpp_sc reports connects, reads
 * and errors straight into this instance. For that reason the callbacks below never touch widgets
 * themselves; they wrap each view change in a Runnable posted to uiHandler. Most state is held in
 * plain fields shared between those callbacks, the timers and the UI handlers.
 */
public class Bridano extends Activity implements TCPClientCallback
{
  //=== Globals ================================================================
  public static Bridano context = null;
  /**
   * Set in Start. The static keyboard helpers at the bottom dereference it without a check, so
   * they must not be called before Start has run.
   */
  public static InputMethodManager imm = null;

  /**
   * Cleared at startup and whenever new_stream or disconnected arrives, and set by roster_end.
   * While it is false, onCreateOptionsMenu disables menu group 1, which holds add contact, add
   * conference and show/hide offline.
   */
  public static boolean ROSTER_LOADED = false;
  /**
   * Set when presence_end arrives and cleared together with ROSTER_LOADED whenever the roster is
   * reset or reloaded.
   */
  public static boolean PRESENCE_LOADED = false;
  // Variables
  public static boolean FOREGROUND = true; // True while the activity is in the foreground
  /**
   * Number of roster columns with rows, as counted by the last enforceRosterUpdate. Each counted
   * roster occupies one SCREEN_WIDTH wide column of the contacts pager.
   */
  public static int visible_rosters = 0;
  /**
   * Static, so it binds to the looper of the thread that first loads this class. Every view update
   * coming from socket callbacks, timers and background threads is posted through it.
   */
  static final Handler uiHandler = new Handler();
  /**
   * Root of the contacts screen, built by createRosterLayout. It stacks the title bar, the bubble
   * strip, the search box and then the horizontally scrolling roster columns.
   */
  public static LinearLayout contact_view = null;
  /**
   * Set by the outgoing_call and incoming_call elements and cleared by released_call. While it is
   * true, the orientation sensor may blank the screen, the CALL key does not dial,
   * enforceRosterUpdate returns at once and message bubbles are not created.
   */
  public static boolean IN_CALL = false;
  /**
   * True while the sensor handler has swapped in the about view. It tells the handler to look for
   * the unlock tilt and then restore PREVIOUS_VIEW.
   */
  public static boolean SCREEN_BLOCKED = false;
  // True while a touch on the screen is in progress
  public static boolean SCREEN_TOUCHED = false;
  /**
   * Guard for enforceRosterUpdate. It is false from onCreate until the end of Start, so timers or
   * stanzas that fire earlier cannot reach the views before they exist.
   */
  public static boolean INITIALIZED = false;

  //vibration patterns
  public static long[] vibro_sequence_notification = {300L, 200L, 300L, 200L};
  public static long[] vibro_sequence_call = {1000L, 1000L, 1000L, 1000L, 1000L, 1000L};
  
  //=== Variables ==============================================================
  Device     device = null; // The main class for managing device capabilities such as screen size, netcon object etc.
  
  //other
  public static String user_homepage    = "https://www.messenger.example";
  public static boolean vibrate         = true;
  /**
   * Gate for the in-call screen lock. When false, a tilt during a call never switches to the about
   * view.
   */
  public boolean lock_screen     = true;
  
  /**
   * Idle seconds before auto-away starts. The timer multiplies it by 1,000,000 to compare it with
   * ZTime timestamp differences, so 300 becomes a limit of 300,000,000 timestamp units.
   */
  public int autoaway_interval   = 300; //5 minutes
  /**
   * Status text placed on the away item that the auto-away timer publishes in place of the user's
   * own presence.
   */
  public String autoaway_status  = "";
  
  /**
   * Same file name as the literal passed to getSharedPreferences in SaveStarrs and
   * UpdateMyStatusAndTitle, so all of them read and write one preferences file.
   */
  public static final String PREF_FILE_NAME  = "Bridano";
  /**
   * Reassigned on every SaveStarrs call. UpdateMyStatusAndTitle uses its own local instead.
   */
  public SharedPreferences preferences;

  //capabilities extension sent with presence
  String presence_ext = "<c xmlns='http://jabber.org/protocol/caps' ext='sidebar voice-v1' node='http://www.google.com/xmpp/client/caps' ver='1.0.0.86'/>";

  //account
  public String username = "";
  public String realm = "";
  public String password = "";
  /**
   * Filled from the my_jid element sent by the service. The vCard handler compares sender bare
   * JIDs against it to recognise the user's own card.
   */
  public String my_jid = "";
  /**
   * Raw vCard XML. It is replaced when the user's own vCard arrives or when the showMyVCard editor
   * is saved, and showMyVCard parses it to prefill its fields.
   */
  public String my_vcard = "";
  /**
   * SHA-1 of the avatar image bytes. Avatar stores the picture files under this name. Once it is
   * longer than one character, UpdateMyStatusAndTitle adds it to outgoing presence as a
   * vcard-temp:x:update photo element.
   */
  public String my_vcard_hash = "";
	
  //my presence
  public boolean hide_offline = true;
  
  //autoaway
  public boolean autoaway_has_input = false;
  /**
   * True while the synthetic away presence is the published one. UpdateMyStatusAndTitle does not
   * save presence to preferences while it is set, so the stored status remains the user's own
   * choice.
   */
  public boolean autoaway_is_on = false;
  /**
   * Presence to restore when input returns. The timer stores the current my_roster_item reference
   * here before going away, and each manual choice in showChangeStatus overwrites it.
   */
  public RosterItem autoaway_old_roster_item = new RosterItem();
  /**
   * Time of the last input seen by the timer. onResume and onRestart renew it, so time spent in
   * the background does not count toward auto-away.
   */
  public ZTime autoaway_last_input = new ZTime();
  
  //presence settings
  public int presence_priority = 0;
  
  //play notifications
  public PlaySound play = null;
  
  //history
  public History history = new History(this);

  public static final String TELNOBEX_SERVICE = "service@voipgateway.example";
  public static final String TELNOBEX_DOMAIN = "voipgateway.example";
  /**
   * Marker looked for in the body of custom iq payloads. When it is present, every line after the
   * first is parsed as one semicolon-separated SIP account.
   */
  public static final String TXT_SIP_PROVIDERS_PROCESSED = "get_sip_providers_processed";
  
  /**
   * Marker in the same bodies. The text after it, up to the next newline and with spaces removed,
   * becomes user_homepage.
   */
  public static final String TXT_PERSONAL_ACCOUNT_PAGE = "*Your personal account page:*";
  /**
   * Marker whose following text, up to the newline, becomes user_balance and is pushed to the
   * dialer. Unlike the account page value, spaces are kept.
   */
  public static final String TXT_BALANCE = "*Your balance:*";
  
  //my info
  public RosterItem my_roster_item = new RosterItem();
  
  //action screen
  public String action_jid = "";
  // Variables that need to be global
  public RosterItem action_item = null;
  /**
   * Chat whose context menu was opened. onContextItemSelected dereferences it for copy, history
   * and clear, so whoever opens those menus must set it first.
   */
  public ChatView action_chat = null;
  /**
   * Drawable id resolved for the contact of the last actions dialog. It stays -1 until
   * createActionsMenuFor runs.
   */
  public int action_icon = -1;
  
  //active call
  public RosterItem active_call_item = null;
  /**
   * The four active_call fields are rewritten together by every call element handler,
   * released_call included. They therefore describe the most recent call event, not necessarily a
   * live call.
   */
  public String active_call_barejid = "", active_call_fulljid = "";
  public String active_call_session_id = "";
  /**
   * Non-empty only between incoming_call and either incoming_call_accepted or released_call. While
   * it is set, the CALL key accepts and the ENDCALL key rejects this session instead of dialling
   * or opening the dialer.
   */
  public String incoming_call_session_id = "";
	
	//=== Constants ==============================================================
	//account types
  public static final int account_type_gtalk = 2;
  public static final int account_type_jabber = 3;
  public static final int account_type_new = 4;
  public static final int account_type_bridano = 1;
  
  /**
   * When true, onStanza drops every element and onTCPConnectionEstablished leaves a new connection
   * unused. authorization_failed sets it. The discard menu items and the discard buttons of the
   * BACK-key dialog clear it.
   */
  public boolean not_complete = false;

  //touch tracking
  /* Touch tracking for swipe detection */
  public float touch_event_start_x = 0.0F;
  /**
   * These values are captured on ACTION_DOWN, so ACTION_UP can work out distance and elapsed
   * milliseconds for the slow-swipe detection in dispatchTouchEvent.
   */
  public float touch_event_start_y = 0.0F;
  public long touch_event_down_time = 0L;
  
  public boolean WAITING_SIP = false;
  
  /**
   * Replaced by the text after TXT_BALANCE whenever an iq body carries it, and then shown through
   * dialer_view.setBalance.
   */
  public String user_balance = 	"00.00";
  
   //----------------------------------------------------------------------------
  public enum ViewTypes { CONTACTS, CHATS, SETTINGS, DIALER, SIP, ABOUT, CAMERA, FSBROWSER, PROGRESSBAR }
  /**
   * CURRENT_VIEW is null until the first switchView. Until then refreshView matches no branch and
   * does nothing, and onCreateOptionsMenu takes its final branch. Only the sensor lock writes
   * PREVIOUS_VIEW.
   */
  ViewTypes CURRENT_VIEW, PREVIOUS_VIEW;
  
  /**
   * Sets T as current before refreshing, so refreshView works on the incoming view, and then
   * installs the matching root view. CAMERA and FSBROWSER install nothing, because their callers
   * call setContentView with the camera or browser view just before switching. Every other value,
   * PROGRESSBAR included, gets a newly built splash bar. Finally the stored menu is passed back
   * through onCreateOptionsMenu so its groups follow the new view.
   */
  public void switchView(ViewTypes T)
  { 
	  this.CURRENT_VIEW = T;
	  
	  // Needs CURRENT_VIEW already updated. For PROGRESSBAR it calls refresh on the existing
	  // progressBar, which therefore must not be null; Start builds one before its first switch
	  // for exactly this reason.
	  refreshView();

	  if (T==ViewTypes.CONTACTS)    this.setContentView(this.contact_view);
	  else if (T==ViewTypes.CHATS)  this.setContentView(this.chat_view);
	  else if (T==ViewTypes.SETTINGS)  this.setContentView(this.settings_view);
	  else if (T==ViewTypes.DIALER)  this.setContentView(this.dialer_view);
	  else if (T==ViewTypes.SIP)  this.setContentView(this.sipsettings_view);
	  else if (T==ViewTypes.ABOUT)  this.setContentView(this.about_view);
	  else 
	  {		  
		  // Left empty on purpose: CAMERA and FSBROWSER keep whatever content their callers
		  // installed just before calling switchView.
		  if ((T==ViewTypes.CAMERA) || (T==ViewTypes.FSBROWSER))
		  {}
    	else
    	{
    		// A fresh bar is built on each switch and fills the window at position 0,0, replacing
    		// whatever content was shown.
    		this.progressBar = new MyProgressBar(this, "bridano_splash");
    		this.progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));    	
    		this.setContentView(this.progressBar);
    	}
		  
	  }
		 
	// Reapplies group visibility for the new view. Before the platform has created the menu,
	// this.menu is null and the call returns false without doing anything.
	onCreateOptionsMenu(this.menu);

  }
  
  //-- Settings
  SettingsManager settings_view = null;
  SIPSettingsManager sipsettings_view = null;
  /**
   * Builds the settings screen once during Start; later SETTINGS switches show this same instance.
   */
  public void createSettingsLayout() {
	  this.settings_view = new SettingsManager(this);
  }
  
  //-- ChatView list
  LinearLayout chat_view = null;  
  /**
   * Static, so listeners written as Bridano.chat_manager_view reach it. It holds every ChatView
   * page and can tell which page is currently scrolled into view.
   */
  static ChatManagerView chat_manager_view = null;
  
  /**
   * Builds the chats screen as a vertical stack of title bar, bubble strip and chat pager. It must
   * run before UpdateMyStatusAndTitle, which writes into chat_title.
   */
  public void createChatLayout() {
	  
	  //chat views
	  this.chat_manager_view = new ChatManagerView(this);

	  //==[Back ground]===========================================================
	  this.chat_view = new LinearLayout(this);
    this.chat_view.setOrientation(LinearLayout.VERTICAL);

    ImageView edit_icon = new ImageView(this);
    edit_icon.setImageResource(android.R.drawable.ic_menu_edit);
    // Tapping the pencil shows the input row of the chat page now on screen. hideInputs runs
    // first, so at most one page shows its input at a time.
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
    // A long press does the same thing. Returning true consumes the long press, so the platform
    // does not also deliver a click.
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
        
		// Children stack in this order: title, bubble strip, chat pager.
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
	/**
	 * Horizontal scroller around the roster columns. Slow swipes snap it to the column closest to
	 * its current scroll position.
	 */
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
  //Views
  Roster roster = new Roster(this);
  
  /**
   * rosterListViews, rosterModelViews and rosterNameViews are parallel arrays indexed by roster
   * number N, and getRosterNtoContactType gives the contact type of each N. All three are sized to
   * num_of_rosters in createRosterLayout.
   */
  View[] rosterListViews = null;

  /**
   * Entries are created by bindListViewToAdapter inside createRosterList, so an adapter exists as
   * soon as its list view does.
   */
  RosterDataListAdapter[] rosterModelViews = null;
    
  TitleBar[] rosterNameViews = null;

  /**
   * Builds the contacts screen. Each roster N gets a list at x = N*SCREEN_WIDTH, y = 32 and a
   * 32-pixel title tab at the same x, all inside one AbsoluteLayout that the HorizontalScrollView
   * pans. On a 320-pixel screen, roster 2 starts at x 640. enforceRosterUpdate later moves the
   * columns so that non-empty rosters pack to the left.
   */
  public void createRosterLayout() {

    AbsoluteLayout al = new AbsoluteLayout(this);

    this.rosterListViews = new View[this.num_of_rosters];
    this.rosterModelViews = new RosterDataListAdapter[this.num_of_rosters];
    this.rosterNameViews = new TitleBar[this.num_of_rosters];

    //one list and one tab title per roster, laid out side by side
    for (int i=0; i<this.num_of_rosters; i++)
    {
      // This call also creates rosterModelViews[i], which the following lines dereference, so it
      // must come first.
      this.rosterListViews[i] = createRosterList(i);
      this.rosterListViews[i].setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH, AbsoluteLayout.LayoutParams.FILL_PARENT, Device.SCREEN_WIDTH*i, 32));
      // Rows are not focusable in touch mode and use single choice. The cache colour hint of 0
      // keeps the list transparent while it scrolls.
      this.rosterModelViews[i]._listview.setFocusableInTouchMode(false);
      this.rosterModelViews[i]._listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      this.rosterModelViews[i]._listview.setCacheColorHint(0);
      // Only rows rendered as RosterRendererView react. The adapter looks the item up by the row's
      // JID, and rows with a negative myindex or no matching item are ignored.
      this.rosterModelViews[i]._listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView parent, View view, int position, long id) {

          if (view instanceof RosterDataListAdapter.RosterRendererView)
          {
            String jid = ((RosterDataListAdapter.RosterRendererView) view).jid;
            RosterItem item = ((RosterDataListAdapter) ((ListView) parent).getAdapter()).getItem(jid);
            int myindex = ((RosterDataListAdapter.RosterRendererView) view).myindex;
            if ((myindex>=0)&&(item!=null))
            {
              // Turns the item's icon name into a drawable id in the app package. getIdentifier
              // returns 0 when no drawable has that name.
              int icon = Bridano.this.getResources().getIdentifier(item.GetIcon(), "drawable", "com.bridano");
              Bridano.this.createActionsMenuFor(jid, myindex, icon, item);
            }
          }

        }
      });
      al.addView(this.rosterListViews[i]);

      // The tab title for roster i comes from Language.ROSTER_NAMES[i], so that array's order must
      // match the index-to-type mapping in getRosterNtoContactType.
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
    // The magnifier opens the hidden search box; the long press below does the same and consumes
    // the event.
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
    // Stays hidden until the search icon, menu item 1, or typing on the contacts screen calls
    // show.
    this.search.hide();

    // Added last, so the roster pager sits below the search box.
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
  
  /**
   * Holds the named timers used here: AUTOAWAY_CHECK, PRESENCE and ROSTER. onDestroy closes them.
   */
  ZTimerManager timers = new ZTimerManager();
  
  // Sensor
  public SensorManager sensor_manager = null;
  public SensorEventListener sensor_listener = null;
  /**
   * Orientation sensor used for the in-call screen lock. It stays null on devices without one, and
   * onDestroy then skips unregistering the listener.
   */
  public Sensor sensor = null;
  
  /**
   * Shows the about view as a splash and defers the heavy setup to Start, so the splash can draw
   * first. INITIALIZED stays false until Start completes.
   */
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Static fields outlive an activity instance within the process, so a recreated activity
    // resets this flag rather than inheriting true from the old one.
    Bridano.INITIALIZED = false;
    // Static handle that other classes use to reach the running activity. Each onCreate replaces
    // it.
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
        Runnable start = new Runnable() { @Override public void run() { Start(); } };
        Bridano.uiHandler.post(start);
    	}
    }.start();


  }
	
  /**
   * Performs the full initialisation: layouts, own presence display, sensor lock, timers, the
   * local service and the client connection, then any launch intent. INITIALIZED is set last, so
   * enforceRosterUpdate stays inert until everything it touches exists.
   */
  public void Start() {

    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    //a progress view shown while the app starts up
		this.progressBar = new MyProgressBar(this, "bridano_splash");
		// Built before the first switch because refreshView for PROGRESSBAR calls
		// progressBar.refresh() and would fail on null. switchView then replaces it with another
		// new bar.
		this.progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));    	

		switchView(ViewTypes.PROGRESSBAR);
    
  	// The chat and roster layouts must exist before UpdateMyStatusAndTitle below, which writes
  	// into both title bars.
  	createChatLayout();    
    createRosterLayout();
		
    // Own presence starts as offline with the text Not connected. It is shown with sending
    // disabled, because no service connection exists yet.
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
    // Uses the platform orientation sensor. When the device has none, the lock is skipped entirely
    // and calls never blank the screen.
    this.sensor = this.sensor_manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    if (this.sensor!=null)
    {
    	this.sensor_listener = 
      new SensorEventListener() {
            @Override public void onAccuracyChanged(Sensor S, int I) { }
            // For the orientation sensor, values[1] is pitch in degrees. Locking needs an absolute
            // pitch above 99 during a call with lock_screen on, and unlocking needs it below 80.
            // The gap means a reading of 90 changes nothing in either state, so the view does not
            // flip back and forth near a single threshold.
            @Override public void onSensorChanged(SensorEvent event) {
       	 
       	 		float ax = Math.abs(event.values[1]);
       	 		if (!Bridano.SCREEN_BLOCKED)
       	 		{
       	 			if ((ax>99)&&(Bridano.IN_CALL)&&(lock_screen))
       	 			{
       	 				// The view in use is saved first, so the unlock branch can return to it.
       	 				PREVIOUS_VIEW = CURRENT_VIEW;
       	 				switchView(ViewTypes.ABOUT);
       	 				Bridano.SCREEN_BLOCKED = true;
       	 			}
       	 		}
       	 		else
       	 		{
       	 			if (ax<80)
       	 			{
       	 				// Restores the saved view. This branch does not check IN_CALL, so the lock
       	 				// ends on tilt alone, even after the call is over.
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
    // Runs every 1*1000*1000 timer units and re-arms itself at the end of each run. If input
    // arrived since the last run, it records the time and, when auto-away was on, restores the
    // saved presence. Otherwise, once the idle time passes the limit, it saves my_roster_item and
    // publishes an away item carrying autoaway_status.
    this.timers.getTimer("AUTOAWAY_CHECK").setTrigger(1*1000*1000, new ZTimerTrigger() { @Override public void onTrigger(ZTime Curtime, String TimerName, ZTimer Timer) {
    	 
    	 // The dispatch and configuration methods raise this flag on any user input. Clearing it
    	 // here means each run only sees input that arrived since the previous run.
    	 if (Bridano.this.autoaway_has_input)
    	 {
    		 Bridano.this.autoaway_has_input = false;
    		 Bridano.this.autoaway_last_input = Curtime;  //update
    		 
    		 
    		 if (Bridano.this.autoaway_is_on)
    		 {
    			 Bridano.this.autoaway_is_on = false;
    			 // Presence changes touch the title bars, so they are posted to the UI handler
    			 // instead of being run on the timer's thread.
    			 Runnable ShowDialog = new Runnable() { @Override	public void run()	{ Bridano.this.UpdateMyStatusAndTitle(Bridano.this.autoaway_old_roster_item); } };
    			 Bridano.uiHandler.post(ShowDialog);
    		 }
    		 
    	 } else
    	 {
    		 if (!Bridano.this.autoaway_is_on)
    		 {
    				 // With interval 300 and last input at timestamp 1,000,000,000, the check at
    				 // 1,300,000,001 sees a difference of 300,000,001, which exceeds 300,000,000,
    				 // so away begins.
    				 if ((Curtime.GetTimestamp()-Bridano.this.autoaway_last_input.GetTimestamp()) > Bridano.this.autoaway_interval*1000000L)
    				 {
    					 Bridano.this.autoaway_is_on = true;
    					 // Keeps the same object reference, so returning from away republishes
    					 // exactly the presence that was showing.
    					 Bridano.this.autoaway_old_roster_item = Bridano.this.my_roster_item;
    					 
		    			 // The away item keeps the bare JID and contact type, has an empty name,
		    			 // and uses the configured auto-away text as its status.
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
        // The port extra tells the service where to listen. It must match the port the client
        // connector below uses, or the connection fails.
        Intent intent = new Intent(Bridano.this, XMPPService.class);
        intent.putExtra("XMPPServiceListenerPort", "22334");
        startService(intent);
  		}
    	
  	}.start();
    

    // Connects to the service's listener on the loopback address. The outcome arrives through
    // onTCPConnectionEstablished or onTCPConnectionFailed.
    this.xmpp_sc = new TCPClientSocket(Device.netcon, "127.0.0.1", "22334", this);
  	this.xmpp_sc.StartConnection();

  	PRESENCE_LOADED = false;
  	ROSTER_LOADED = false;
  	

  	// When the account settings are flagged incomplete, a toast explains this and the settings
  	// screen replaces the progress view. Any connection that gets established is then left unused.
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
	  // A launch intent that carries a data extra is handled like onNewIntent. It opens that
	  // contact's chat only if the roster already holds the JID.
	  if (myintent.getStringExtra("data")!=null) onNewIntent(myintent);


	  // From here on, timers and stanza handlers are allowed to rebuild the rosters.
	  INITIALIZED = true;

  }
  
  //Networking
  TCPClientSocket xmpp_sc = null; // Socket client for the XMPP service
  /**
   * Assigned in onTCPConnectionEstablished and set back to null in onTCPReadError. A null value
   * means nothing can be sent, so writers skip their output.
   */
  TCPSocket xmpp_service_socket = null; // Socket we talk with. Null when in search of XMPP service.
  
  /**
   * Received text not yet parsed. onTCPRead trims it after each complete element, so an element
   * split across reads is parsed once the rest arrives.
   */
  String tcp_ring_buffer = "";


	
	// ACTIVITY METHODS	
	
	@Override	// Creating the options menu for this activity
	public boolean onCreateOptionsMenu(Menu _menu) {
	    // Builds the items on the first non-null menu and afterwards only toggles groups. Group 1
	    // holds contact actions, 2 general items, 3 go to contacts, 4 go to chats, 5 settings save
	    // and discard, 6 features, 7 dialer, and 8 SIP account actions. Item 90 sits in group 9,
	    // which no branch hides.
	    if (_menu == null) return false;
	    
	    // Create menu when empty
	    if (menu == null) {
	    	// Only the first menu passed in is kept. Later calls skip creation, so items are never
	    	// added twice.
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
		    // Groups 5 and 8 reuse the same Save & Quit and Don't save & Quit labels with
		    // different ids. Only the id tells settings apart from SIP accounts.
		    menu.add(5, 22, 22, "Don't save & Quit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		    // Add SIP account, GROUP 8
		    menu.add(8, 23, 23, "Add SIP account").setIcon(android.R.drawable.ic_menu_add);
		    // Save & QUIT SIP settings, GROUP 8
		    menu.add(8, 24, 24, "Save & Quit").setIcon(android.R.drawable.ic_menu_save);
		    // Group 8 items act on sipsettings_view, which is built only when the SIP provider
		    // reply arrives; the group is visible only in the SIP view.
		    menu.add(8, 25, 25, "Don't save & Quit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	    }
	    // Disable contact menu items while the roster is loading
	    if (ROSTER_LOADED == false) {
	    	// Only roster_end enables group 1 again; nothing in this method does.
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
	    	// Opening chats with no open chat shows a hint and falls back to contacts. The nested
	    	// switchView reapplies the menu for CONTACTS, so the recursion ends after one level.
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
	    	// PROGRESSBAR and a null CURRENT_VIEW end up here, where only the general group stays
	    	// visible.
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
	    	// Row order here must match the position checks in the click listener below: position
	    	// 0 is the first map added and position 10 the last.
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
	    	// Each map's id, icon and label values are bound to the three matching views of the
	    	// list_row layout.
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
					// The type list closes before the add dialog for the chosen type opens.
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
			// Conference rosters are always set to show offline rooms, while every other roster
			// flips its hide-offline filter. A hard refresh then rebuilds all indexes with the new
			// filters.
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
			// Quit only finishes the activity; the service keeps running. Item 13 also stops the
			// service.
			finish();
		}		
		// Settings
		 if (id == 11) {
			 switchView(ViewTypes.SETTINGS);
		}	
		// Terminate session & destroy service
		 if (id == 13) {
			 // The connector is terminated before the service is stopped, so the closing
			 // connection is not handled by onTCPReadError, which would start the service again.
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
			 // Sent only when connected. The reply is an iq whose body contains
			 // TXT_SIP_PROVIDERS_PROCESSED, and onStanza then builds sipsettings_view and switches
			 // to the SIP view.
			 if (xmpp_service_socket != null) {
				 WAITING_SIP = true;
				 xmpp_service_socket.Write("<telnobex to='" + XMPPService.TELNOBEX_SERVICE + "' xmlns='http://www.telnobex.com/session'><body>get_sip_providers</body></telnobex>");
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
			// If saving fails, the settings screen stays. On success, a change that needs a
			// restart shows the progress bar and restarts the service on a background thread;
			// otherwise contacts are shown.
			if (settings_view.SavePreferences()) {
				if (settings_view.shall_restart) {
			   		switchView(ViewTypes.PROGRESSBAR);
					Thread xmpp_service_restart = new Thread()
				    {
				        public void run() 
				        {		
			    			Intent intent = new Intent(Bridano.this, XMPPService.class);
			    			// The service is stopped and started again rather than only started,
			    			// so it begins a new session with the saved settings.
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
            // A two-field form for username and proxy host. The checks run when Add is pressed,
            // and each failure opens a warning dialog.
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
							// Values are escaped before they are checked, so an ampersand counts
							// as five characters (&amp;) toward the minimum lengths below.
							String username = 
								FastXml.xmlEscape(
									((EditText) v.findViewById(R.id.input1)).getText().toString());
							String host = 
								FastXml.xmlEscape(
									((EditText) v.findViewById(R.id.input2)).getText().toString());
							String account = username + "@" + host;
							// A username needs at least one character and no space, and a host at
							// least five characters and no space. The host a.bc (4) is rejected;
							// sip.x (5) passes.
							if (username.length() >= 1 && 
									username.indexOf(" ") <= -1) {
								if (host.length() >= 5 && 
										host.indexOf(" ") <= -1) {
									// An account with the same username@host is not added twice.
									// The list scrolls to the existing entry instead.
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
										// A new entry starts with id 0, port 5060, an empty
										// password and fixed defaults for the remaining fields.
										// The user completes it in the SIP view before saving.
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
			// The SIP view stays open when saving fails.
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
		// Reports the item as handled for every id, including ids with no branch.
		return true;
	}

    
	public 
	boolean onContextItemSelected(MenuItem item) 
	{
		// The menu info is read up front, but only the last branch, for roster rows, uses it.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Copies the text of the message view held in action_chat.action_view. The code that
		// opened the menu must have set both.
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
			// Removes only the chat page; the history file on disk is kept.
			chat_manager_view.removeItem(action_item.bare_jid);
			return true;					
		}
		// Load history to a chat
		else if (item.getItemId()==42)
		{
			if (alertDialog!=null) alertDialog.dismiss();
	        // Numeric single-line input. The count is validated when Load is pressed.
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
					// Text that is not a number closes the dialog without loading anything. Zero
					// or negative counts also load nothing.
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
					// The on-screen lines are cleared as well as the file, so the open chat
					// matches the now empty history.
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
			// Clears only the displayed lines; history on disk stays.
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
			// The chat page is removed first, then unavailable presence is sent to leave the room.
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

		
    /**
     * Every touch counts as user input for auto-away. When the finger lifts lower than y 100, the
     * gesture is measured in pixels per millisecond. If the horizontal speed beats the vertical,
     * stays under 1 and the distance exceeds 20 pixels, the chats or contacts pager snaps to the
     * nearest page and the event stops here. For example, 60 px in 200 ms is 0.3 and snaps, while
     * 60 px in 40 ms is 1.5 and goes to the views.
     */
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
	        // A zero duration makes these float speeds infinite or NaN. The comparisons below then
	        // fail, so no snap happens.
	        float velocityX = Math.abs(deltaX / deltaTime);
	        float velocityY = Math.abs(deltaY / deltaTime);
	        
	        if (CURRENT_VIEW==ViewTypes.CHATS 
	        		&& velocityX > velocityY && velocityX < 1f
		        		&& deltaX > 20) 
	        {
	        	ChatView chat = chat_manager_view.findCurrentlyViewable();
	        	if (chat!=null)
	            {
	        		// Snaps the chat pager to the page that is already mostly on screen.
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
	        		// The scroller is measured with the screen size before it scrolls smoothly to
	        		// the left edge of the chosen column.
	        		contact_hv.measure(Device.SCREEN_WIDTH, Device.SCREEN_HEIGHT);
	        		contact_hv.smoothScrollTo(roster.getLeft(), 0);
	        	}
	        	return false;
	        }
        }
        // Other actions, and lifts that are not slow horizontal swipes, go through normal
        // dispatch.
        return super.dispatchTouchEvent(ev);
    }

    
    public 
    boolean dispatchTrackballEvent(MotionEvent ev) 
	{
    	// Always set to true user input (touch, trackball, kb, hw kb)
	    autoaway_has_input = true;
	    // Trackball movement counts as activity for the auto-away timer before normal dispatch.
	    return super.dispatchTrackballEvent(ev);
	}


    public 
    boolean dispatchKeyEvent(KeyEvent ev) 
	{
    	// Always set to true user input (touch, trackball, kb, hw kb)
	    autoaway_has_input = true;
	    // Key events count as activity here, before onKeyDown routes them.
	    return super.dispatchKeyEvent(ev);
	}


	/**
	 * Routes hardware keys by view. Camera keys go to the camera; CALL and ENDCALL accept, reject
	 * or dial; volume keys go to the sound player and the service; printable keys go to contact
	 * search or chat input; BACK opens confirmation dialogs or navigates. Keys that match no
	 * branch return false, so the platform's default handling still runs.
	 */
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
				// A pending incoming session takes priority: CALL accepts it, whatever view is
				// showing.
				if (xmpp_service_socket!=null) xmpp_service_socket.Write("<accept_call id='"+incoming_call_session_id+"'/>");
			}
			// Else make call
    		else
    		{
    			if (CURRENT_VIEW==ViewTypes.DIALER && IN_CALL==false)
    			{
					// Spaces are stripped from the typed number, and the call target is that
					// number at XMPPService.TELNOBEX_DOMAIN with a fixed resource. Typing 555 0100
					// calls 5550100 at that domain. An empty number sends nothing.
					String number = dialer_view.dialer_input.getText().toString().replaceAll("\\ ", "");
					if (number.length()>0)
					{
						String callable_jid = number+"@"+XMPPService.TELNOBEX_DOMAIN+"/TelnoBex"; 
	        			if (xmpp_service_socket!=null) xmpp_service_socket.Write("<call jid='"+callable_jid+"'/>");
					}
    			}
    			else {
    				// Outside the dialer, or while a call is up, CALL only opens the dialer.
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
				// Rejects a pending incoming session; with none pending, ENDCALL opens the dialer.
				if (xmpp_service_socket!=null) xmpp_service_socket.Write("<reject_call id='"+incoming_call_session_id+"'/>");			
			}
    		else switchView (ViewTypes.DIALER);
    		flag = true;
    	}
		// Increase call volume
		else if (keyCode==KeyEvent.KEYCODE_VOLUME_UP)
    	{
            // The player changes its own volume and returns the new level. The same level is sent
            // to the service in an audio_volume element.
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
    		// Reached on the contacts screen for non-system keys outside codes 19 to 23, or for
    		// the system SEARCH key. The box opens and the key is replayed into its edit field, so
    		// the first typed character is not lost.
    		search.show();
    		search.editview.onKeyDown(keyCode, event);
    		flag = true;
        }
		// Forward typing to the chat input
    	else if (CURRENT_VIEW==ViewTypes.CHATS 
    			&& (!event.isSystem() && (keyCode<19 || keyCode>23) || event.isSystem() && keyCode==KeyEvent.KEYCODE_SEARCH))
    	{
    		// On the chats screen the same keys show and focus the visible page's input, then
    		// replay the key into it. Nothing is replayed when no page is in view.
    		ChatView chat = chat_manager_view.findCurrentlyViewable();
    		if (chat!=null)
    		{
    			chat.input.setVisibility(View.VISIBLE);
                chat.input.requestFocus();
                chat.input_box.requestFocus();
    			chat.input_box.onKeyDown(keyCode, event);
    		}
	        // The key is also passed to the default handler after being replayed into the input.
	        flag = super.onKeyDown(keyCode, event);
    	}
		// Back
    	else if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// BACK from settings or SIP offers three choices: save and return, discard and return,
    		// or keep editing. From contacts it moves the task to the background instead of
    		// finishing, so the connection stays alive. From any other view it returns to
    		// contacts.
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
		// Device values are reloaded and the current view is switched to again, so layouts that
		// read Device.SCREEN_WIDTH are rebuilt for the new size.
		device.Reload(this);
		switchView(CURRENT_VIEW);
	}

	
	/**
	 * Refreshes only the widgets of CURRENT_VIEW, and on the contacts screen also forces a roster
	 * rebuild. The SIP, camera and browser views are checked for null because they exist only on
	 * demand.
	 */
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
		// While FOREGROUND is false, enforceRosterUpdate skips the index rebuild and the chat
		// refresh. It still repositions columns.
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
		// Rebuilds the rosters on return, since background updates skipped the index pass.
		enforceRosterUpdate(true);
	}


	public void onRestart() {
		// Renewing the input time here as well as in onResume keeps a long stop from triggering
		// auto-away the moment the activity comes back.
		FOREGROUND = true;
		// Reset the autoaway input timer
		if (autoaway_last_input==null) autoaway_last_input = new ZTime();
		else autoaway_last_input.ReNew();
		super.onRestart();
	}


	public void onDestroy() {
		
		// Timers are closed first, so no trigger fires into a half-destroyed activity.
		timers.close();
		
		// Unregister sensor listener
	    if (sensor!=null) {
            sensor_manager.unregisterListener(sensor_listener, sensor);
	    }
	    
		// Notify XMPPService
    	if (xmpp_service_socket!=null) xmpp_service_socket.Write("<background/>");
    	
		// Disconnect from XMPPService listener, first, so that closing the socket is no read error to recover from
		if (xmpp_sc!=null) xmpp_sc.Terminate();

    	// Disconnect from XMPPService
		if (xmpp_service_socket!=null) xmpp_service_socket.Close();

		// The platform's teardown runs after the connection is closed.
		super.onDestroy();
	}

	
	public void onNewIntent(Intent intent) 
	{
		// Open the chat of the contact passed in the "data" extra
		String from = intent.getStringExtra("data");
		// The extra must be a key already in Roster._data; an unknown or missing value leaves the
		// view unchanged.
		if (from!=null && Roster._data.containsKey(from))
		{
			switchView(ViewTypes.CHATS);
			chat_manager_view.getChat(Roster._data.get(from));
			chat_manager_view.scrollToChat(from);
		}
	}


	/**
	 * Shows an error dialog over a progress screen. No new connection is attempted from here.
	 */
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


	/**
	 * Replaces any previous service socket and identifies itself by writing XMPPService.UI_KEY in
	 * a hello element. The service's replies, such as welcome or roster_not_ready, are handled in
	 * onStanza.
	 */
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
        // The hello element is the first thing written on a new socket; other writes are ignored
        // until this socket exists.
        xmpp_service_socket.Write("<hello key='" + XMPPService.UI_KEY + "'/>");
        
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
                // Each chunk is decoded on its own and appended to the unparsed text.
                String temp = new String(Buffer, 0, Len, "UTF-8");
                tcp_ring_buffer = tcp_ring_buffer + temp;
        } catch (java.lang.OutOfMemoryError e) {
        	// Running out of memory while growing the buffer closes the connection and ends the
        	// activity. Any other failure pauses and closes the socket instead.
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
        // Parsing restarts from the front of the buffer each time. A non-negative return from next
        // is the number of characters consumed by one complete element, which is handled and cut
        // off. A negative return leaves the rest waiting for more data. A buffer holding <a/><b
        // handles <a/> and keeps <b.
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


	/**
	 * Treats any read error as loss of the service. It drops the socket, shows the progress
	 * screen, starts the service again and opens a new connector to the same port.
	 */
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
        // The new connector reports back through the same callbacks, so a successful reconnect
        // passes through onTCPConnectionEstablished again.
        xmpp_sc.StartConnection();
        
	}

	
	/**
	 * Dispatches on element name. While settings are incomplete, every element is dropped.
	 * Handlers change shared roster data under roster.Wait and Signal, and leave widget changes to
	 * Runnables posted on uiHandler.
	 */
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
		
			// Only iq elements whose first child is the custom payload are examined. Their body
			// text may carry several markers at once, and each marker is searched for
			// independently.
			if (child.name().equals("telnobex"))
			{

				String msg = child.child("body").text();
				
				int i = msg.indexOf(TXT_PERSONAL_ACCOUNT_PAGE);
				if (i > -1) 
				{
					int j = msg.indexOf("\n", i);
					if (j < 0) j = msg.length();
					// The slice starts right after the marker and ends at the next newline or at
					// the end of the text. Spaces are removed, so marker text a b c with a newline
					// after it gives abc.
					user_homepage = msg.substring(i + TXT_PERSONAL_ACCOUNT_PAGE.length(), j).replaceAll("\\ ", ""); 
					
				}
				
				i = msg.indexOf(TXT_BALANCE);
				if (i > -1) 
				{
					int j = msg.indexOf("\n", i);
					if (j < 0) j = msg.length();
					// With no newline after the marker, the balance runs to the end of the body.
					user_balance = msg.substring(i + TXT_BALANCE.length(), j);
					
					final Runnable ShowDialog = new Runnable()
					{
				           public void run() { 
				        	   	  dialer_view.setBalance(user_balance);
				           }
					};
					uiHandler.post(ShowDialog);
				}				
				
				i = msg.indexOf(TXT_SIP_PROVIDERS_PROCESSED);
				if (i > -1)
				{
					// The body is split into lines. The first line holds the marker, which is why
					// the loop below starts at index 1.
					final String accounts[] = msg.split("\n");
					
					final Runnable ShowDialog = new Runnable()
					{
				           public void run() 
				           { 
				        	   // A new manager is built on every reply, so accounts added but not
				        	   // saved since the last request are replaced by the service's list.
				        	   sipsettings_view = new SIPSettingsManager(Bridano.this);
				        	   
				        	   for (int i = 1; i < accounts.length; i++)
				        	   {
					        	   Vector<String> params = Utils.strSplit(accounts[i], ";");
					        	   // Lines with fewer than ten semicolon-separated fields are
					        	   // skipped, and fields past the tenth are ignored. The order is
					        	   // id, username, host, port, password, enabled, prefix,
					        	   // register, status and reason.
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
			 // The service is up but its XMPP session is not, so the progress screen stays with an
			 // explanatory toast.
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
			 // Sends the user to settings and sets not_complete. From then on, onStanza ignores
			 // every element until something clears the flag.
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
			// A new stream invalidates everything. Adapters drop their indexes, the shared roster
			// is emptied under its lock, both loaded flags reset and the progress screen returns
			// until the roster arrives again.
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
			
			// The intent is read here so the posted runnable can choose the first screen. Roster
			// and presence are requested at once. With a data extra, type 5 opens the dialer and
			// any other type opens contacts; without one, the progress screen stays.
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
			// Unlike new_stream, the roster is cleared inside the posted runnable, so on the
			// handler's thread and after the toast.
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
			// Only a result-type begin shows the retrieving toast; other types pass silently.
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
			// The roster is marked loaded whatever the type attribute says. Only the toast, the
			// view switch and menu enabling depend on a result type. The ROSTER timer is armed
			// either way to rebuild the lists.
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
						  // Republishes the current presence now that the session is up, which
						  // also refreshes both title bars.
						  UpdateMyStatusAndTitle(my_roster_item);
	           }};
				uiHandler.post(ShowDialog);
			}
			timers.getTimer("ROSTER").setTrigger(1000000);
		}
		else
		if (name.equals("presence_end"))
		{
			// The PRESENCE timer is armed so the lists redraw with the collected presence.
			PRESENCE_LOADED = true;
			timers.getTimer("PRESENCE").setTrigger(2000000);
		}
		else
		if (name.equals("item"))
		{
			// Roster push. JIDs are lower-cased so keys match whatever case the server used.
			// Subscription remove deletes the entry; any other value adds an offline item, typed
			// as conference when the JID is in Roster._conflist and otherwise by GetJIDType.
			final String   jid  = XML.attr("jid").toLowerCase();
			final String   item_name = XML.attr("name");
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
						new RosterItem(jid, RosterItem.ContactTypes.conference, item_name, RosterItem.PresenceTypes.offline,"") :
						new RosterItem(jid, RosterItem.GetJIDType(jid), item_name, RosterItem.PresenceTypes.offline,"");
				item.SetSubscription(subscription);
				roster.Wait();
				roster.addItem(jid,item);
				roster.Signal();
			}
		} 
		else
		if (name.equals("presence"))
		{
			// Handles presence by type attribute: empty (available), unavailable, unsubscribed,
			// subscribed, subscribe and error. Other types return without doing anything.
			// Transport, subscription and unknown-type presence return early and skip the PRESENCE
			// timer at the end.
			final String    fulljid = XML.attr("from");
			final String    barejid = RosterItem.GetJID(fulljid);
			final String    type_attr = XML.attr("type");
			PresenceTypes type = PresenceTypes.offline;
			final ContactTypes  ctype = RosterItem.GetJIDType(fulljid);
			getRosterN(fulljid);
			String status_text = "";
			
			// Status text is optional; without a status child it stays empty.
			if (XML.child("status") != null) status_text = XML.child("status").text();
			final String    status = status_text;
			
			if (type_attr.equals(""))
			{
				// A bare JID containing TRANSPORT_DOMAIN but no @ is a gateway itself rather than
				// a contact behind it. Only a toast is shown for it, and only for the four known
				// gateway JIDs. user@gateway has an @ and falls through as a normal contact.
				if (barejid.indexOf(XMPPService.TRANSPORT_DOMAIN) > -1 && barejid.indexOf("@") == -1)
				{
					if (barejid.equals(XMPPService.MSN_TRANSPORT_JID))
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
					if (barejid.equals(XMPPService.YAHOO_TRANSPORT_JID))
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
					if (barejid.equals(XMPPService.AIM_TRANSPORT_JID))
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
					if (barejid.equals(XMPPService.ICQ_TRANSPORT_JID))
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
				
				// Available presence without a show child means plain online.
				if (XML.child("show") != null)
					type = RosterItem.TranslatePresenceType(XML.child("show").text());
				else
					type = RosterItem.PresenceTypes.online;
				
				// The item is looked up and updated under the roster lock. Presence from JIDs not
				// in the roster is dropped here.
				roster.Wait();
				RosterItem item = roster.getItem(barejid);
				if (item != null)
				{
					final FastXml cld = new FastXml();
					
					String avatar = "";
					// Scans the children for the first vcard-temp:x:update element and takes its
					// photo text as the avatar hash. If none is found, the avatar becomes empty.
					while (XML.nextChild(cld))
					{
						if (cld.attr("xmlns").equals("vcard-temp:x:update"))
						{
							avatar = cld.child("photo").text();
							break;
						}
					}

					// For a room, each occupant's presence goes to ConferenceData. The room's own
					// presence type changes only when the presence comes from the user's own
					// occupant JID.
					if (item.contact_type == ContactTypes.conference)
					{
						FastXml x = XML.child("x", "http://jabber.org/protocol/muc");
						// Room data is loaded lazily the first time presence for the room arrives.
						if (item.conf_data == null) item.conf_data = ConferenceData.LoadData(this, barejid);
						
						item.conf_data.ProcessFullJID(fulljid, type, status, x);

						
						if (fulljid.equals(item.conf_data.my_full_jid))
						{
							item.SetPresenceType(type);
						}
					}
					else
					{
						// Ordinary contacts track each resource by full JID. Status, contact type
						// and avatar come from the latest available presence.
						item.AddFullJID(fulljid, type);
						item.SetPresenceStatus(status);
						item.SetContactType(ctype);
						item.SetAvatar(avatar);
					}

					final Runnable ShowBubble = new Runnable()
					{
				           public void run() 
				           {
				        	   // Presence bubbles are shown only for starred contacts.
				        	   if (roster._starr.contains(barejid))
				        	   {
				        		   contact_bubbles.createBubble(
				        				   barejid,
				        				   item.GetIDforTransport() + " is now " + item.presence_type + "\n" + status,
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
			if (type_attr.equals("unavailable"))
			{
				if (barejid.indexOf(XMPPService.TRANSPORT_DOMAIN) > -1 && barejid.indexOf("@") == -1)
				{
					if (barejid.equals(XMPPService.MSN_TRANSPORT_JID))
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
					if (barejid.equals(XMPPService.YAHOO_TRANSPORT_JID))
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
					else if (barejid.equals(XMPPService.AIM_TRANSPORT_JID))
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
					else if (barejid.equals(XMPPService.ICQ_TRANSPORT_JID))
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
					// Unavailable presence from a room occupant is passed to ConferenceData the
					// same way as available presence.
					if (item.contact_type == ContactTypes.conference)
					{
						FastXml x = XML.child("x");
						if (item.conf_data == null) item.conf_data = ConferenceData.LoadData(this, barejid);
						item.conf_data.ProcessFullJID(fulljid, type, status, x);
						
						if (fulljid.equals(item.conf_data.my_full_jid))
						{
							item.SetPresenceType(type);
						}
					}	
					else
					{
						// An ordinary contact drops only that resource. What the item shows
						// afterwards depends on the resources that remain.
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
			else if (type_attr.equals("unsubscribed"))
			{
					// Revoked subscriptions only show a dialog; the roster entry is not changed.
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
			else if (type_attr.equals("subscribed"))
			{
					return;
			}
			else if (type_attr.equals("subscribe"))
			{
				
				// Requests from the XMPPService.TELNOBEX_SERVICE address or from the four
				// transport JIDs return without asking. Every other request shows an invitation
				// bubble whose dialog answers with accept or reject.
				if (barejid.indexOf(XMPPService.TELNOBEX_SERVICE) > -1
					|| 
					(barejid.indexOf(XMPPService.TRANSPORT_DOMAIN) > -1 && 
					(barejid.equals(XMPPService.MSN_TRANSPORT_JID)
				    ||
				    barejid.equals(XMPPService.YAHOO_TRANSPORT_JID)
				    ||
				    barejid.equals(XMPPService.AIM_TRANSPORT_JID)
				    ||
				    barejid.equals(XMPPService.ICQ_TRANSPORT_JID))
					)
				   )
				{
					return;
				}
				final String JID = barejid;
				
				final Runnable ShowDialog = new Runnable() {     			       
						 public void run() 
						 {  
							 // A throwaway item is used only to derive the display text, icon and
							 // contact type; it is not added to the roster.
							 RosterItem item = new RosterItem(JID, RosterItem.GetJIDType(JID), "", RosterItem.PresenceTypes.offline,"");
							 
							 contact_bubbles.createBubble(
									 JID,
									 "Incoming invitation from:\n" + item.GetIDforTransport(),
									 "question_sign",
									new OnClickListener() 
						                {
						                  public void onClick(View v) 
						                  { 
						                	  // Enum name of the guessed contact type, sent back
						                	  // with the answer.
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
														                    // Both attribute values pass through escapeAttr, so
														                    // quotes or angle brackets in the JID cannot break
														                    // the element.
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
			else if (type_attr.equals("error"))
			{
				// Errors matter only for rooms. ConferenceData receives the error code, the text
				// and the optional x child. The type passed on is the default offline, because no
				// show is parsed on this path.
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
			
			// Presence that reaches this point schedules a roster rebuild through the PRESENCE
			// timer.
			timers.getTimer("PRESENCE").setTrigger(2000000);
		}	
		else
		if (name.equals("released_call"))
		{
			// Ends the call state. It clears the pending incoming session and IN_CALL, makes sure
			// the peer has a roster entry, stops both ring sounds, replaces the call bubble with a
			// terminated bubble in the strip that matches the current view, and tells the dialer.
			final String    fulljid = XML.attr("from");
			final String    reason  = XML.attr("reason");
			final String    duration    = XML.attr("duration");
			final String    session_id    = XML.attr("id");
			final String    barejid = RosterItem.GetJID(fulljid).toLowerCase();
			RosterItem rosterItem = roster.getItem(barejid);
			
			incoming_call_session_id = "";
			IN_CALL = false;
			
			// Unknown peers get a placeholder offline entry, so bubbles and the dialer have an
			// item to show. Every call handler below does the same.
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
		        		// Both strips drop any bubble keyed by the full JID, so the call bubble
		        		// disappears whichever view created it.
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
		        	  
		        	 // The dialer is told in every case, after the bubbles.
		        	 dialer_view.releasedCall(item);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("outgoing_call"))
		{
			// The outgoing flow arrives as outgoing_call, then outgoing_call_accepted, then
			// outgoing_call_established. Later stages remove the previous bubble for the same full
			// JID and show the next call bubble type.
			final String    fulljid = XML.attr("to");
			final String    session_id    = XML.attr("id");
			final String    barejid = RosterItem.GetJID(fulljid).toLowerCase();
			RosterItem rosterItem = roster.getItem(barejid);
			
			// IN_CALL is set at the start of dialling, so the sensor lock and the refresh
			// suppression already apply while ringing.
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
		        		 chat_bubbles.createCallBubble(fulljid, "Calling to:\n" + item.GetDisplay(), session_id, BubbleView.CALL_BUBBLE_OUTGOING);
		        	 }
		        	 else
		        	 {
		        		 contact_bubbles.createCallBubble(fulljid, "Calling to:\n" + item.GetDisplay(), session_id, BubbleView.CALL_BUBBLE_OUTGOING);
		        	 }
		        	 
		        	 dialer_view.outgoingCall(item);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("outgoing_call_accepted"))
		{
			// The accepted stage reads the peer from the to attribute, like outgoing_call.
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
		        		 chat_bubbles.createCallBubble(fulljid, "Establishing connection to:\n" + item.GetDisplay(), session_id, BubbleView.CALL_BUBBLE_OUTGOING_ACCEPTED);
		        	 }
		        	 else
		        	 {
		        		 chat_bubbles.removeItem(fulljid);
		        		 contact_bubbles.removeItem(fulljid);
		        		 contact_bubbles.createCallBubble(fulljid, "Establishing connection to:\n" + item.GetDisplay(), session_id, BubbleView.CALL_BUBBLE_OUTGOING_ACCEPTED);
		        	 }
		        	 
		        	 dialer_view.outgoingCallAccepted(item);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("outgoing_call_established"))
		{
			// The established stage reads the peer from the from attribute instead.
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
		        		 chat_bubbles.createCallBubble(fulljid, "Talking to:\n" + item.GetDisplay() + "\nClick here to HANGUP", session_id, BubbleView.CALL_BUBBLE_OUTGOING_ESTABLISHED);
		        	 }
		        	 else
		        	 {
		        		 chat_bubbles.removeItem(fulljid);
		        		 contact_bubbles.removeItem(fulljid);
		        		 contact_bubbles.createCallBubble(fulljid, "Talking to:\n" + item.GetDisplay() + "\nClick here to HANGUP", session_id, BubbleView.CALL_BUBBLE_OUTGOING_ESTABLISHED);
		        	 }
		        	 
		        	 dialer_view.outgoingCallEstablished(item);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("incoming_call"))
		{
			// The incoming flow is incoming_call, then incoming_call_accepted, then
			// incoming_call_established, using the same bubble replacement as the outgoing flow.
			final String fulljid = XML.attr("from");
			final String session_id    = XML.attr("id");
			final String barejid = RosterItem.GetJID(fulljid).toLowerCase();
			RosterItem rosterItem = roster.getItem(barejid);
			
			IN_CALL = true;
			
			// Stored so the CALL and ENDCALL keys can accept or reject this session.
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
		        		 chat_bubbles.createCallBubble(fulljid, "Incoming call from:\n" + item.GetDisplay(), session_id, BubbleView.CALL_BUBBLE_INCOMING);
		        	 }
		        	 else
		        	 {
		        		 contact_bubbles.createCallBubble(fulljid, "Incoming call from:\n" + item.GetDisplay(), session_id, BubbleView.CALL_BUBBLE_INCOMING);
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
			
			// Once accepted, the keys no longer treat the session as pending.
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
		        	 // Ringing stops when the call is accepted, before the bubble changes.
		        	 play.Stop(R.raw.ring);
		        	 
		        	 if (CURRENT_VIEW == ViewTypes.CHATS)
		        	 {
		        		 chat_bubbles.removeItem(fulljid);
		        		 contact_bubbles.removeItem(fulljid);
		        		 chat_bubbles.createCallBubble(fulljid, "Establishing connection to:\n" + item.GetDisplay(), session_id, BubbleView.CALL_BUBBLE_INCOMING_ACCEPTED);
		        	 }
		        	 else
		        	 {
		        		 chat_bubbles.removeItem(fulljid);
		        		 contact_bubbles.removeItem(fulljid);
		        		 contact_bubbles.createCallBubble(fulljid, "Establishing connection to:\n" + item.GetDisplay(), session_id, BubbleView.CALL_BUBBLE_INCOMING_ACCEPTED);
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
		        		chat_bubbles.createCallBubble(fulljid, "Talking to:\n" + item.GetDisplay() + "\nClick here to HANGUP", session_id, BubbleView.CALL_BUBBLE_INCOMING_ESTABLISHED);
		        	}
		        	else
		        	{
		        		chat_bubbles.removeItem(fulljid);
		        		contact_bubbles.removeItem(fulljid);
		        		contact_bubbles.createCallBubble(fulljid, "Talking to:\n" + item.GetDisplay() + "\nClick here to HANGUP", session_id, BubbleView.CALL_BUBBLE_INCOMING_ESTABLISHED);
		        	}
		        	 dialer_view.incomingCallEstablished(item);
		         }
			};
			uiHandler.post(ShowDialog);
		}
		else
		if (name.equals("incoming_file"))
		{
			// File transfer bubbles are keyed by full JID, a hyphen and the sid. progress_file and
			// outgoing_file_accepted use that key to find or replace them.
			final String fulljid = XML.attr("from");
			final String sid    = XML.attr("sid");
			final String file_name = XML.attr("name");
			final String file_size = XML.attr("size");
			final String file_desc = XML.attr("desc");
			
			final Runnable ShowDialog = new Runnable()
			{
		         public void run() 
		         {
		        	 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_size, file_desc, BubbleView.FT_BUBBLE_INCOMING);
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
			        	 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_size, file_desc, BubbleView.FT_BUBBLE_OUTGOING);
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
		        	 // A size that does not parse leaves 0.
		        	 int size = 0;
		        	 try 
		        	 {
		        		 size = Integer.parseInt(file_size);
		        	 }catch (Throwable e ) {}
		        	 // The offer bubble is removed before the progress bubble is created under the
		        	 // same key.
		        	 contact_bubbles.removeItem(fulljid + "-" + sid);
		        	 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_size, "", BubbleView.FT_BUBBLE_OUTGOING_PROGRESS).setProgress(size, 0);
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
			        	
			        	 // Progress for a transfer with no bubble, for example one started from
			        	 // another screen state, creates a progress bubble on the spot.
			        	 BubbleBar bubble = contact_bubbles.getItem(fulljid + "-" + sid);
			        	 if (bubble == null)
			        	 {
			        		 bubble = contact_bubbles.createFTBubble(fulljid, sid, file_name, file_size, "", BubbleView.FT_BUBBLE_PROGRESS);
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
			        	 // The reason stays -1 when it does not parse.
			        	 int reason = -1;
			        	 try 
			        	 {
			        	 	Integer.parseInt(file_tx_rx_size);
			        	 }catch (Throwable e) {}
			        	 
			        	 try
			        	 {
			        		 reason = Integer.parseInt(file_reason);
			        	 }catch (Throwable e) {}
 
			        	 // Direction incoming selects the incoming bubble types; any other value
			        	 // is treated as outgoing.
			        	 if (direction.equals("incoming"))
			        	 {
			        		 if (reason == XMPPFileTransfer.FT_SUCCESS)
			        			 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_tx_rx_size, file_desc, BubbleView.FT_BUBBLE_SUCCESS);
			        		 else
			        		 if (reason == XMPPFileTransfer.FT_CANCELLED)
			        			 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_tx_rx_size, file_desc, BubbleView.FT_BUBBLE_CANCELLED);				        		 
			        		 else
			        		 if (reason == XMPPFileTransfer.FT_FAILED)
			        			 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_tx_rx_size, file_desc, BubbleView.FT_BUBBLE_FAILED);
			        	 }
			        	 else
			        	 {
			        		 if (reason == XMPPFileTransfer.FT_SUCCESS)
			        			 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_tx_rx_size, file_desc, BubbleView.FT_BUBBLE_OUTGOING_SUCCESS);
			        		 else
			        		 if (reason == XMPPFileTransfer.FT_CANCELLED)
			        			 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_tx_rx_size, file_desc, BubbleView.FT_BUBBLE_OUTGOING_CANCELLED);				        		 
			        		 else
			        		 if (reason == XMPPFileTransfer.FT_FAILED)
			        			 contact_bubbles.createFTBubble(fulljid, sid, file_name, file_tx_rx_size, file_desc, BubbleView.FT_BUBBLE_OUTGOING_FAILED);
			        	 }				        	 
			         }
				};
				uiHandler.post(ShowDialog);
		}		
		else	
		if (name.equals("message"))
		{
			// Messages from JIDs not in the roster are dropped. An error-type message is rewritten
			// as an error line built from the code and text. The first chat-state child decides
			// typing: composing starts the indicator, and any other chat state stops it.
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
				// The roster item remembers the resource that last wrote.
				rosterItem.active_jid = fulljid;		
			}
			else
			{
				return;
			}
			
			final FastXml cld = new FastXml();
			
			// Only the first chat-state child is used; the scan stops there.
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
		        		 
		        		 // Room messages of type groupchat go to the room's page, keyed by its
		        		 // bare JID. Other room messages are private and get a page keyed by the
		        		 // occupant's full JID.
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
		        	 
		        	 // Pure chat-state notifications have empty text and stop after updating the
		        	 // typing indicator.
		        	 if (text.length() >= 1) 
		        	 {
		        	 // A message can arrive for a page that does not exist yet; it is created
		        	 // here.
		        	 if (chat == null)
		        		 chat = chat_manager_view.getChat(rosterItem,true);
		        	 
		        	 
		        	 
		        	 if (rosterItem.contact_type == RosterItem.ContactTypes.conference)
		        	 {
		        		 if (rosterItem.conf_data == null) rosterItem.conf_data = ConferenceData.LoadData(Bridano.this, rosterItem.bare_jid);
		        		 
		        		 // A non-empty subject becomes the room's status text and schedules a
		        		 // roster redraw.
		        		 String subject = XML.child("subject").text();
		        		 if (subject.length() > 0) { rosterItem.SetPresenceStatus(subject); timers.getTimer("PRESENCE").setTrigger(1000000); }
		        		 
		        		 String from_nick = RosterItem.GetResourcePart(fulljid);
		        		 
		        		 // Lines from the user's own nick, or lines that contain it, are added
		        		 // with the last argument true.
		        		 if (from_nick.equals(rosterItem.conf_data.nick) || text.indexOf(rosterItem.conf_data.nick) > -1)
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
		        	 
		        	 // Outside the chats screen, a bubble appears on the contacts strip unless a
		        	 // call is up.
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
            			 // Inside chats, a bubble appears only when the message's page is more
            			 // than two thirds of a screen away from the scroll position. On a
            			 // 480-pixel screen the limit is 320, so a page 480 pixels away gets a
            			 // bubble and the page on screen does not.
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
			// Any vCard is stored on the matching roster item. The user's own card also becomes
			// my_vcard, and its hash is recomputed from the decoded photo; if decoding fails, the
			// previous hash stays.
			String from = RosterItem.GetJID(XML.attr("from"));
			String vcard = XML.body();
			
			if (from.equals(my_jid)) 
			{ 
				my_vcard = vcard; 
				String photo = XML.child("vCard").child("PHOTO").child("BINVAL").text();
				
				try
				{
					my_vcard_hash = SimpleSHA1.SHA1(Base64.decode(photo));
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
			// Stored for recognising the user's own vCard.
			my_jid = XML.attr("jid");
		}
	}

	
	/**
	 * Replaces the five XML special characters with entities, so the value can sit inside a quoted
	 * attribute. O'Neil & co becomes O&apos;Neil &amp; co.
	 */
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


	/**
	 * Wraps one ListView in a filling LinearLayout and binds roster N's adapter to it. The
	 * returned panel is what createRosterLayout and enforceRosterUpdate position.
	 */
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

	/**
	 * Creates the adapter for roster N with that roster's contact type. It mirrors keyboard or
	 * trackball selection into the adapter, using -1 when nothing is selected.
	 */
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

	/**
	 * Fixed mapping from roster index to contact type, the reverse of getRosterN. Indexes outside
	 * 0 to 11 fall back to jabber. Both switches and the order of Language.ROSTER_NAMES must
	 * change together.
	 */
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

	/**
	 * Maps a JID's type to its roster index. Any type without a case maps to 0, the jabber column.
	 */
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

	/**
	 * Rebuilds each adapter's row keys from the shared roster, then repositions the columns. In
	 * the foreground, the roster and every adapter are locked, their indexes and hidden counts
	 * cleared and refilled, and the locks released. The column pass runs in the background too.
	 */
	public void enforceRosterUpdate(boolean HardUpdate)
	{
		// Returns at once before INITIALIZED, during any call even when HardUpdate is true, and
		// for soft updates when the roster reports no change.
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
					// _hidden counts the items of this adapter's own type that its filter rejects.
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
						// A key goes into every adapter whose filter accepts it, so one item may
						// appear in several rosters. The hidden count grows only in the adapter of
						// the item's own type.
						if (rosterModelViews[i].filter.isVisible(item))
							rosterModelViews[i]._indexes.add(key);
						else if(rosterModelViews[i].my_contact_type == item.contact_type)
							rosterModelViews[i]._hidden++;
					}	
				}
			}
			// The dirty flag is cleared while the roster is still locked, so changes made after
			// the rebuild mark it again.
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
			// setUpdateSize runs on the handler's thread after all locks are released.
			uiHandler.post(UI);
		}

		/* Non-empty rosters are placed side by side, one screen width per column */
		int col = 0;
		for (int i = 0; i < num_of_rosters; i++)
		{
			final int listIndex = i;
			if(rosterModelViews[i] == null)
				continue;
			// Each roster takes the next free column, and only rosters with rows advance the
			// counter, so non-empty rosters pack to the left. If rosters 0 and 2 have rows and 1
			// has none, roster 2 moves to column 1, at x = SCREEN_WIDTH, while the hidden roster 1
			// shares that position.
			final int mid_col = col;
			// The adapter count is reduced by two before the emptiness test, so a roster is shown
			// only with more than two rows. getCount 3 gives 1 and is shown; getCount 2 gives 0
			// and is hidden.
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
					// -1 is the platform value of FILL_PARENT, so the list takes the full height
					// below the 32-pixel tab.
					rosterListViews[listIndex].setLayoutParams(new AbsoluteLayout.LayoutParams(Device.SCREEN_WIDTH, -1, mid_col * Device.SCREEN_WIDTH, 32));
					rosterModelViews[listIndex].notifyDataSetChanged();
				}
			};
			uiHandler.post(UI);
			if(itemCount > 0)
				col++;
		}
		// Counted right away on the calling thread, before the posted layout changes have been
		// applied.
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

	/**
	 * Returns the first list whose left edge lies within half a screen of the scroll offset. With
	 * a 320-pixel screen and scrollX 500, the list at 320 is 180 away and fails, while the list at
	 * 640 is 140 away and is returned. Returns null when none qualifies.
	 */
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

	/**
	 * Stores the starred JIDs as one string under Starrs. commit writes synchronously before
	 * returning.
	 */
	public void SaveStarrs()
	{
		preferences = getSharedPreferences("Bridano", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("Starrs", roster.SaveStarrToString());
		editor.commit();		
	}

	/**
	 * Stores the JID, item and icon in the action fields, which the chosen command reads later.
	 * Rooms get Join, other contacts get Call, Chat and Send file, and every item gets Details,
	 * Starr or UnStarr, Rename and Delete.
	 */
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
					// The command is read from the row's hidden id text rather than its position,
					// so rows can be added or reordered freely.
					String command = ((TextView)(view.findViewById(R.id.id))).getText().toString();
					if(alertDialog != null)
						alertDialog.dismiss();
					if (command.equals("delete"))
					{
						// Deletion asks for confirmation first; only the confirmed button sends
						// the remove element for the bare JID.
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
						// The contact type's enum name is sent with the rename, and the new name
						// is escaped when Rename is pressed.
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
						// Toggles membership in roster._starr, tells the service with a starr or
						// unstarr element and saves the set. Starred contacts are the ones that
						// get presence bubbles.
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
						// Calls go to the item's callable full JID. Phone, SIP and talkster
						// contact types also open the dialer, which tracks call progress.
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
				// The row's hidden id text selects the action: status opens the status chooser and
				// vcard opens the vCard editor.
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

	
	/**
	 * Fills the details layout from action_item. Rooms list each occupant's nick with role and
	 * affiliation instead of full JIDs. An avatar name longer than one character is shown as an
	 * image when its bitmap loads; otherwise only the name or a placeholder text appears.
	 */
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

		
	/**
	 * Labels, hints and input type depend on the contact type. On Add, the address is escaped and
	 * must be longer than four characters before an add element carrying the type's enum name is
	 * sent. ab@c (4) is rejected; ab@cd is sent.
	 */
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
					// The optional name may be empty; it is sent as an empty attribute.
					final String jid = FastXml.xmlEscape(((EditText)v.findViewById(R.id.input1)).getText().toString());
					final String name = FastXml.xmlEscape(((EditText)v.findViewById(R.id.input2)).getText().toString());
				        
					if(jid.length()>4)
					    {
						if(xmpp_service_socket!=null)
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

	
	/**
	 * Adds a room as a jabber-type roster entry and saves its nick and password locally with
	 * autojoin off. Invalid input reopens this dialog prefilled with the typed ID and then shows a
	 * warning over it. The predefined-rooms button closes the dialog and shows a picker that
	 * reopens it with the chosen room.
	 */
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
			        
				// An ID needs at least four characters and an @; a@b fails on length.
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
					// Nothing is saved when no service socket exists, so the room is not
					// remembered offline.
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
		
		// Captured in a final local because alertDialog will point to another dialog by the time
		// the button is pressed.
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

	
	/**
	 * Counts as user input and ends auto-away. The saved presence is restored locally but not
	 * republished until a row is chosen. The status box is prefilled with the current text, and
	 * the chosen row's position sets the presence type.
	 */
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
				
				String s = status.getText().toString();
				// The new item starts with the current type and typed status; the type is then
				// overwritten from the row position.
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
				
				// Becomes the restore target, so a later auto-away returns to this choice.
				autoaway_old_roster_item = new_item;
				autoaway_is_on = false;
				
			}
			
		});
			
    	    }

	
	/**
	 * Shortcut that always sends the presence to the service.
	 */
	public void UpdateMyStatusAndTitle(RosterItem item)
	    {
		UpdateMyStatusAndTitle(item, true);
	    }


	/**
	 * Makes item the current presence and shows its status and icon on both title bars, each of
	 * which reopens the status chooser when tapped. Needs both title bars to exist, so call it
	 * only after createChatLayout and createRosterLayout.
	 */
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
		
		// The user's choice is saved only when it is being sent and auto-away is not active.
		if( ShouldSendToServer && !autoaway_is_on )
		{
			SharedPreferences preferences = Bridano.this.getSharedPreferences("Bridano", 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("CurrentPresenceStatus", my_roster_item.presence_status);
			editor.putInt("CurrentPresenceType", RosterItem.PresenceTypes.toInt(my_roster_item.presence_type));
			editor.commit();
		}
		
		String photo = "";
		// The avatar hash is attached only when it is longer than one character.
		if( my_vcard_hash.length() > 1 )
		{
			photo = "<x xmlns='vcard-temp:x:update'><photo>"+my_vcard_hash+"</photo></x>";
		}
		
		if( ShouldSendToServer && xmpp_service_socket != null)
		{

			// The status is escaped before it goes between status tags.
			String s = item.presence_status == null ? null : FastXml.xmlEscape(item.presence_status);
			
			if(item.presence_type == RosterItem.PresenceTypes.invisible)
			{
				// ContactTypes.gtalk accounts go invisible by sending unavailable presence. Other
				// accounts send the invisible element followed by invisible presence.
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
					// Each visible type sends visible first and then a presence with priority, the
					// show value, the status, the caps extension and the avatar hash.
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
								// Online and any other type send no show element, which is plain
								// availability.
								this.xmpp_service_socket.Write("<visible/>");
								this.xmpp_service_socket.Write("<presence><priority>"+presence_priority+"</priority><status>"+s+"</status>"+presence_ext+photo+"</presence>");
							}
		}
	}


	 /**
	  * Escapes the recipient and the body. An empty body sends nothing. Each message carries the
	  * active chat state, which also ends the typing indicator at the peer.
	  */
	 public void sendMessage(String To, String Message)
	 {
		 String body = FastXml.xmlEscape(Message);
		 String jid = FastXml.xmlEscape(To);
		 
		 if( body.length() > 0 && this.xmpp_service_socket != null )
			 this.xmpp_service_socket.Write("<message to='"+jid+"' type='chat'><body>"+body+"</body><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
	 }

	 
	 /**
	  * Same as sendMessage but of type groupchat, for room messages addressed to the room's bare
	  * JID.
	  */
	 public void sendGroupMessage(String To, String Message)
	 {
		 String body = FastXml.xmlEscape(Message);
		 String jid = FastXml.xmlEscape(To);

		 if( body.length() > 0 && this.xmpp_service_socket != null )
			 this.xmpp_service_socket.Write("<message to='"+jid+"' type='groupchat'><body>"+body+"</body><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
	 }

	 
	 /**
	  * A bodiless chat message carrying only the active state, which clears the typing indicator
	  * at the peer.
	  */
	 public void sendStopTyping(String To)
	 {
		 String jid = FastXml.xmlEscape(To);
		 
		 if( this.xmpp_service_socket != null )
			 this.xmpp_service_socket.Write("<message to='"+jid+"' type='chat'><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
	 }

	 
	 /**
	  * A bodiless chat message with the composing state, so the peer shows the user typing.
	  */
	 public void sendStartTyping(String To)
	 {
		 String jid = FastXml.xmlEscape(To);
		 
		 if( this.xmpp_service_socket != null )
			 this.xmpp_service_socket.Write("<message to='"+jid+"' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
	 }

	 
	 
	 /**
	  * Without a saved nick, asks for nick and password, saves them and calls itself again, which
	  * then takes the join branch. With a nick, it sends the room presence with the optional
	  * password and opens the room's chat page.
	  */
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
			 // onStanza compares room presence against this full JID to update the room's own
			 // state, so it must be set before the reply arrives.
			 item.conf_data.my_full_jid = item.conf_data.conf_bare_jid+"/"+item.conf_data.nick;
			 
			 String p = "<presence to='"+FastXml.xmlEscape(item.conf_data.my_full_jid)+"'><x xmlns='http://jabber.org/protocol/muc'>";
			 if( item.conf_data.password.length() > 0 )
			 {
				 p +="<password>"+FastXml.xmlEscape(item.conf_data.password)+"</password>"; 
			 }
			 p += "</x></presence>";
			 
			 if( this.xmpp_service_socket != null )
				 this.xmpp_service_socket.Write(p);

			 // The chat page opens even when no socket exists, in which case no presence was sent.
			 chat_manager_view.getChat(item);
			 switchView(ViewTypes.CHATS);
			 chat_manager_view.scrollToChat(item.bare_jid);
		 }
	 }

	 
	 /**
	  * Sends unavailable presence to room/nick. Does nothing for non-room items or rooms whose
	  * data was never loaded.
	  */
	 public void leaveConferenceRoom(final RosterItem item)
	 {
		 if( item.conf_data != null && item.contact_type == RosterItem.ContactTypes.conference )
		 {
			 String p = "<presence type='unavailable' to='"+item.conf_data.conf_bare_jid+"/"+FastXml.xmlEscape(item.conf_data.nick)+"'><x xmlns='http://jabber.org/protocol/muc'/></presence>";
			 if( this.xmpp_service_socket != null )
				 this.xmpp_service_socket.Write(p);
		 }
	 }

	 
	 /**
	  * Lists occupants by full JID, with their nick as label and their presence icon. Picking one
	  * opens the participant menu for that occupant's item.
	  */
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

	 
	 /**
	  * Only occupant items of type conference_member get the menu. action_item is set to the
	  * occupant, and its bare_jid holds room/nick, so the commands take the room with GetJID and
	  * the nick with GetResourcePart.
	  */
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
							// Finds the room's page and appends the nick with a colon to its
							// input, with the cursor at the end and the keyboard toggled. Nothing
							// happens if the page is not open.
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
							// A private chat page keyed by the occupant's full JID.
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
							// Kick sets role none. unvoice, voice and moderator set the roles
							// visitor, participant and moderator. Each request id joins the action
							// and nick, so kicking bob sends id kick-bob.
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
							
							String xml = "<iq to='"+conf_jid+"' type='set' id='voice-"+nick+"'><query xmlns='http://jabber.org/protocol/muc#admin'>"+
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
							// A ban sets the outcast affiliation on the occupant's real JID
							// (item.jid), not on the nick, so it also covers later visits under
							// another nick.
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

	 
	 /**
	  * Read-only dialog. Nick and room ID are derived from the occupant's bare_jid, while the real
	  * JID, status, affiliation and role come from the item's fields.
	  */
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
		 ((TextView)v.findViewById(R.id.status)).setText(item.presence_status);
		 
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


	/**
	 * Saves the new nick and password and sends room presence to the new room/nick, which requests
	 * the nick change in the room. Does nothing for non-room items or rooms without loaded data.
	 */
	public void showChangeNickAndPassword(final RosterItem item)
	{
		if (item.conf_data!=null)
				if (item.contact_type==RosterItem.ContactTypes.conference)
				{
    				    final ScrollView v = (ScrollView)View.inflate(this, R.layout.two_line_input, null);
    				    ((TextView)v.findViewById(R.id.input1_label)).setText("Choose your nick:");
    				    ((EditText)v.findViewById(R.id.input1)).setHint("");
    				    ((EditText)v.findViewById(R.id.input1)).setText(item.conf_data.nick);
    				    ((TextView)v.findViewById(R.id.input2_label)).setText("Room password (optional):");
    				    ((EditText)v.findViewById(R.id.input2)).setHint("");
    				    ((EditText)v.findViewById(R.id.input2)).setText(item.conf_data.password);

					    alertDialog = new AlertDialog.Builder(this)
					    	.setTitle(item.GetDisplay())
					    	.setCancelable(true)
					        .setIcon(android.R.drawable.ic_menu_edit)
					        .setView(v)
					        .setPositiveButton("Change", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {
					            	item.conf_data.nick=((EditText)v.findViewById(R.id.input1)).getText().toString();
					            	item.conf_data.password=((EditText)v.findViewById(R.id.input2)).getText().toString();
					            	item.conf_data.SaveData(Bridano.this);
					            	// Updated before the presence is sent, so the reply for the
					            	// new nick is recognised as the user's own.
					            	item.conf_data.my_full_jid=item.conf_data.conf_bare_jid+"/"+item.conf_data.nick;
						    		String p="<presence to='"+item.conf_data.conf_bare_jid+
						    				"/"+FastXml.xmlEscape(item.conf_data.nick)+"'>"+
						    				"<x xmlns='http://jabber.org/protocol/muc'>";
						    		if (item.conf_data.password.length()>0)
						    			p+="<password>"+FastXml.xmlEscape(item.conf_data.password)+"</password>";
						    		p+="</x></presence>";
						    		if (xmpp_service_socket!=null)
						    			xmpp_service_socket.Write(p);
								    	}
								    }
								)
					    .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {
					            }
					        }
					    )
					    .show();
				}
	}


	/**
	 * Prefills the editor from my_vcard. Taking a picture from file or camera closes the dialog
	 * and swaps in the chooser. A result hashes the raw image, stores a 96x96 copy and a 48x48
	 * -thumb copy under that hash, and reopens this dialog. Save rebuilds the vCard with the
	 * stored picture in Base64, publishes it with an iq set and republishes presence.
	 */
	public void showMyVCard()
	{
		final FastXml vcard=new FastXml(my_vcard);

        final ScrollView v = (ScrollView)View.inflate(this, R.layout.set_vcard, null);
	    ((Button)v.findViewById(R.id.fromfile)).setText("Take picture from file");
	    ((Button)v.findViewById(R.id.fromfile)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				 fsbrowser=new FSBrowserView(Bridano.this,true,new FSBrowserCallback() {
					@Override
					public void onFileSelected(byte[] data,String FileName) {
						Bridano.this.switchView(ViewTypes.CONTACTS);
						fsbrowser=null;
						if (data!=null)
						{
							try {
								// The hash of the raw picture names the stored copies. A failed
								// hash leaves the previous name in place.
								my_vcard_hash=SimpleSHA1.SHA1(data);
							} catch (Throwable e) {}
							try {
								Avatar.SaveResized(Bridano.this, my_vcard_hash, data, data.length, 96, 96, 2);
								Avatar.SaveResized(Bridano.this, my_vcard_hash+"-thumb", data, data.length, 48, 48, 2);
							} catch (OutOfMemoryError e) {
								toast=Toast.makeText(Bridano.this,"Cannot resize picture: "+e.getMessage(),Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
							showMyVCard();
						}
					}
				 });
				 // The browser is installed as content before switchView, which leaves FSBROWSER
				 // content alone.
				 setContentView(fsbrowser);
				 switchView(ViewTypes.FSBROWSER);
			}
	    	}
		 );

	    ((Button)v.findViewById(R.id.takepicture)).setText("Take picture from camera");
	    ((Button)v.findViewById(R.id.takepicture)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				camera=new CameraManager(Bridano.this, 240, 240, new CameraCallback() {
					@Override
					public void onPicture(byte[] data) {
						Bridano.this.switchView(ViewTypes.CONTACTS);
						camera=null;
						if (data!=null)
						{
							try {
								my_vcard_hash=SimpleSHA1.SHA1(data);
							} catch (Throwable e) {}
							try {
								Avatar.SaveResized(Bridano.this, my_vcard_hash, data, data.length, 96, 96, 2);
								Avatar.SaveResized(Bridano.this, my_vcard_hash+"-thumb", data, data.length, 48, 48, 2);
							} catch (OutOfMemoryError e) {
								toast=Toast.makeText(Bridano.this,"Cannot resize picture: "+e.getMessage(),Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
							showMyVCard();
						}
					}
				 });
				 setContentView(camera);
				 switchView(ViewTypes.CAMERA);
			}
	    	}
		 );



   	    ((TextView)v.findViewById(R.id.avatar_label)).setText("Avatar:");
   	    // The preview shows only when a stored picture exists under the current hash.
   	    if (Avatar.Exists(this, my_vcard_hash))
			try {
				Bitmap bmp=Avatar.GetBitmapForFileCached(this, my_vcard_hash);
				if (bmp!=null)
					   ((ImageView)v.findViewById(R.id.avatar)).setImageBitmap(bmp);
			} catch (Throwable e1) {}

   	    ((TextView)v.findViewById(R.id.hash)).setText(my_vcard_hash);
   	    ((TextView)v.findViewById(R.id.hash)).setGravity(Gravity.CENTER);

   	    ((TextView)v.findViewById(R.id.full_name_label)).setText("Full name:");
   	    ((EditText)v.findViewById(R.id.full_name)).setText(vcard.child("FN").body());

   	    ((TextView)v.findViewById(R.id.nickname_label)).setText("Nickname:");
   	    ((EditText)v.findViewById(R.id.nickname)).setText(vcard.child("NICKNAME").body());

   	    ((TextView)v.findViewById(R.id.url_label)).setText("URL:");
   	    ((EditText)v.findViewById(R.id.url)).setText(vcard.child("URL").body());

   	    ((TextView)v.findViewById(R.id.bday_label)).setText("Birthday:");
   	    ((EditText)v.findViewById(R.id.bday)).setText(vcard.child("BDAY").body());

   	    ((TextView)v.findViewById(R.id.orgname_label)).setText("Organization:");
   	    ((EditText)v.findViewById(R.id.orgname)).setText(vcard.child("ORG").child("ORGNAME").body());

   	    ((TextView)v.findViewById(R.id.title_label)).setText("Title:");
   	    ((EditText)v.findViewById(R.id.title)).setText(vcard.child("TITLE").body());

   	    ((TextView)v.findViewById(R.id.telephone_label)).setText("Telephone:");
   	    ((EditText)v.findViewById(R.id.telephone)).setText(vcard.child("TEL").child("NUMBER").body());

   	    ((TextView)v.findViewById(R.id.email_label)).setText("Email:");
   	    ((EditText)v.findViewById(R.id.email)).setText(vcard.child("EMAIL").child("USERID").body());


	    alertDialog = new AlertDialog.Builder(this)
	    	.setTitle("vCard editing:")
	    	.setCancelable(true)
	        .setIcon(android.R.drawable.ic_menu_edit)
	        .setView(v)

	        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
					String full_name=FastXml.xmlEscape(((EditText)v.findViewById(R.id.full_name)).getText().toString());
					String nickname=FastXml.xmlEscape(((EditText)v.findViewById(R.id.nickname)).getText().toString());
					String url=FastXml.xmlEscape(((EditText)v.findViewById(R.id.url)).getText().toString());
					String bday=FastXml.xmlEscape(((EditText)v.findViewById(R.id.bday)).getText().toString());
					String orgname=FastXml.xmlEscape(((EditText)v.findViewById(R.id.orgname)).getText().toString());
					String title=FastXml.xmlEscape(((EditText)v.findViewById(R.id.title)).getText().toString());
					String telephone=FastXml.xmlEscape(((EditText)v.findViewById(R.id.telephone)).getText().toString());
					String email=FastXml.xmlEscape(((EditText)v.findViewById(R.id.email)).getText().toString());
					byte [] bin=Avatar.Load(Bridano.this, my_vcard_hash);
					String binval="";
					try {
						// The Base64 text and the new hash both come from the stored resized file,
						// which is saved again under that hash. If no stored picture exists,
						// binval stays empty and the old hash remains.
						binval=Base64.encodeBytes(bin);
						// the hash peers check is of the published picture
						my_vcard_hash=SimpleSHA1.SHA1(bin);
						Avatar.Save(Bridano.this, my_vcard_hash, bin, bin.length);
					} catch (Throwable e) {}

					my_vcard="<vCard xmlns='vcard-temp'>"+
						"<FN>"+full_name+"</FN>"+
						"<NICKNAME>"+nickname+"</NICKNAME>"+
						"<URL>"+url+"</URL>"+
						"<BDAY>"+bday+"</BDAY>"+
						"<ORG><ORGNAME>"+orgname+"</ORGNAME><ORGUNIT/></ORG>"+
						"<TITLE>"+title+"</TITLE>"+
						"<TEL><NUMBER>"+telephone+"</NUMBER></TEL>"+
						"<EMAIL><INTERNET/><PREF/><USERID>"+email+"</USERID></EMAIL>"+
						"<PHOTO><TYPE>image/jpeg</TYPE><BINVAL>"+binval+"</BINVAL></PHOTO>"+
	    			"</vCard>";

					if (xmpp_service_socket!=null)
						xmpp_service_socket.Write("<iq type='set' id='vcard_set_id'>"+my_vcard+"</iq>");
					// Republishing presence sends the possibly changed avatar hash to contacts.
					UpdateMyStatusAndTitle(my_roster_item);
	            }
	        }
	    )

	        .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        }
	    )

	    .show();
	}


	/**
	 * Shows the file to send to action_jid with its size; File.length() reports 0 for a missing or
	 * empty path. Choosing a file or taking a photo reopens the dialog with the new path. Send
	 * writes send_file_ibb with the callable full JID, the path and the description.
	 */
	public void showFileTransfer(String FileName)
	{
        final ScrollView v = (ScrollView)View.inflate(this, R.layout.file_transfer, null);
        // Captured for the listeners, which run after this method has returned.
        final String FN=FileName;
	    ((Button)v.findViewById(R.id.fromfile)).setText("Choose file");
	    ((Button)v.findViewById(R.id.fromfile)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				 fsbrowser=new FSBrowserView(Bridano.this,false,new FSBrowserCallback() {
					@Override
					public void onFileSelected(byte[] data,String FileName) {
						Bridano.this.switchView(ViewTypes.CONTACTS);
						fsbrowser=null;
						if (FN!=null)
							showFileTransfer(FileName);
					}
				 });
				 setContentView(fsbrowser);
				 switchView(ViewTypes.FSBROWSER);
			}
	    	}
		 );

	    ((Button)v.findViewById(R.id.takepicture)).setText("Take from camera");
	    ((Button)v.findViewById(R.id.takepicture)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				camera=new CameraManager(Bridano.this, 240, 240, new CameraCallback() {
					@Override
					public void onPicture(byte[] data) {
						Bridano.this.switchView(ViewTypes.CONTACTS);
						camera=null;
						if (data!=null)
						{
							// file name made of 16 digits taken from the current time
							byte [] buf=new byte[16];
							// Each digit is (System.nanoTime()+i)%10 plus '0'. If the clock
							// reading ended in 7 on every pass, the name would be
							// 7890123456789012.
							for (int i=0;i<16;i++) {
								buf[i]=(byte)((System.nanoTime()+i)%10+'0');
							}
							String rand=new String(buf, 0, 16);
							try {
								// Camera shots are saved as a 240x240 JPEG. The path handed on
								// below points into the app's files directory.
								Avatar.SaveResized(Bridano.this, rand+".jpg", data, data.length, 240, 240, 2);
							} catch (Throwable e) {}
							String path="";
							try {
								path=getFilesDir().getCanonicalPath();
							} catch (Throwable e) {}
							showFileTransfer(path+"/"+rand+".jpg");
						}
					}
				 });
				 setContentView(camera);
				 switchView(ViewTypes.CAMERA);
			}
	    	}
		 );



		// Only used for the size shown. An empty name gives length 0.
		File file=new File(FileName);

   	    ((TextView)v.findViewById(R.id.to_label)).setText("To:");
   	    ((TextView)v.findViewById(R.id.to)).setText(action_jid);

   	    ((TextView)v.findViewById(R.id.filename_label)).setText("File:");
   	    ((TextView)v.findViewById(R.id.filename)).setText(FileName);

   	    ((TextView)v.findViewById(R.id.size_label)).setText("Size:");
   	    ((TextView)v.findViewById(R.id.size)).setText(""+file.length());

   	    ((TextView)v.findViewById(R.id.desc_label)).setText("Description:");
   	    ((EditText)v.findViewById(R.id.desc)).setText("");


	    alertDialog = new AlertDialog.Builder(this)
	    	.setTitle("Sending file:")
	    	.setCancelable(true)
	        .setIcon(android.R.drawable.ic_menu_edit)
	        .setView(v)

	        .setPositiveButton("Send", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
					String desc=((EditText)v.findViewById(R.id.desc)).getText().toString();
					if (FN!=null)
						if (xmpp_service_socket!=null)
							xmpp_service_socket.Write("<send_file_ibb jid='"+
									FastXml.xmlEscape(action_item.GetCallableFullJID())+"' file='"+FastXml.xmlEscape(FN)+"' "+
									"desc='"+FastXml.xmlEscape(desc)+"'/>");

	            }
	        }
	    )

	        .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        }
	    )

	    .show();
	}



	/**
	 * Relies on imm from Start. Hides the keyboard for the field's window.
	 */
	public static void hideOnscreenKeyboard(EditText editTextField)
	{
		imm.hideSoftInputFromWindow(editTextField.getWindowToken(), 0);
	}


	/**
	 * Toggles the keyboard for the field's window: it shows the keyboard if hidden and hides it if
	 * shown.
	 */
	public static void showOnscreenKeyboard(EditText editTextField)
	{
		imm.toggleSoftInputFromWindow(editTextField.getWindowToken(), 0, 0);
	}
}
