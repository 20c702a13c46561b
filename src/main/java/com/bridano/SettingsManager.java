/*
 * Builds a multi-tab settings screen. It fills three inflated forms from the private
 * shared-preferences file, checks and saves the user's edits, and pushes the resulting values into
 * the running activity. The constructor lays out one title bar and one scroll view per tab side by
 * side inside a horizontally scrolling absolute layout, then calls LoadPreferences and
 * enforceTabUpdate. LoadPreferences fills the forms and wires their listeners, then calls
 * ActivatePreferences. SavePreferences validates the forms, stages changed values through
 * saveString, saveInt and saveBoolean, commits them and calls ActivatePreferences again. The
 * static form views and the shared editor and shall_restart fields tie these steps together, so
 * SavePreferences must only run after LoadPreferences has inflated the forms.
 */
package com.bridano;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A vertical LinearLayout with the title bar on top and the tab strip below it; each tab is one
 * screen wide, so the user scrolls sideways from one tab to the next.
 */
public class SettingsManager extends LinearLayout
{
	/**
	 * The three inflated forms are static, so every listener and method looks them up through
	 * these fields when it runs and acts on whichever views were inflated last.
	 */
	public static View	general_settings;
	public static View	im_settings;
	public static View	other_settings;
	public static final String  PREF_FILE_NAME = "Bridano";
	/**
	 * Static reference to the owning activity, set by the constructor; the listeners and
	 * ActivatePreferences write their results straight into its public fields.
	 */
	public static Bridano activity;
	/**
	 * Assigned only by SavePreferences. saveString, saveInt and saveBoolean read old values from
	 * preferences and stage new ones in editor, so both must be set before those helpers run.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * Evaluated during field initialisation, before the constructor body, so the tab arrays are
	 * sized to the number of tab names. LoadPreferences fills indexes 0 to 2, so at least three
	 * names are needed.
	 */
	int num_of_tabs = Language.SETTINGS_TAB_NAMES.length;
	/**
	 * Created on the thread that constructs this view, so the runnables posted by enforceTabUpdate
	 * run on that thread's looper.
	 */
	final Handler uiHandler = new Handler();
	AbsoluteLayout al = null;
	HorizontalScrollView hv = null;
	AlertDialog alertDialog = null;
	MyProgressBar progressBar = null;
	TitleBar title = null;
	Toast toast = null;
    AreaCodes areacodes = null;
    /**
     * Becomes true when SavePreferences changes any value saved with the Important flag. It is
     * reset at the start of each save and at the end of LoadPreferences.
     */
    public boolean shall_restart = false;
    /**
     * The account type chosen in the radio group, or -1 when none is stored or chosen. The radio
     * listener updates it, and SavePreferences and ActivatePreferences branch on it.
     */
    int account_type = -1;
    /**
     * Parallel arrays indexed by tab number: each tab's scroll view and its header bar.
     */
    ScrollView[] settingsTabViews;
	TitleBar[] settingsNameViews;

	public SettingsManager(Bridano Act)
	{
		super(Act);
		activity = Act;

		areacodes = new AreaCodes(activity);

		al =  new AbsoluteLayout(activity);

		settingsTabViews = new ScrollView[num_of_tabs];
		settingsNameViews = new TitleBar[num_of_tabs];

		// Places tab i at x = SCREEN_WIDTH * i, with its scroll view at y = 32 below its 32-pixel
		// header. For example, on a 480-pixel screen the third tab (i = 2) starts at x = 960, so
		// three tabs span 1440 pixels and the scroll view shows one at a time.
		for(int i =0;i<num_of_tabs;i++){
			settingsTabViews[i] = new ScrollView(activity);
			settingsTabViews[i].setLayoutParams(new AbsoluteLayout.LayoutParams(
					Device.SCREEN_WIDTH, LayoutParams.FILL_PARENT, Device.SCREEN_WIDTH*i, 32));
			al.addView(settingsTabViews[i]);
			
			settingsNameViews[i] = new TitleBar(activity, Language.SETTINGS_TAB_NAMES[i],
					Device.SCREEN_WIDTH, 32, "tab_white", Language.SETTINGS_TAB_ICONS[i], null );
			settingsNameViews[i].setLayoutParams(new AbsoluteLayout.LayoutParams(
					 LayoutParams.FILL_PARENT, 32, Device.SCREEN_WIDTH*i, 0));
			al.addView(settingsNameViews[i]);

		}
		
		// The absolute layout is wrapped in a horizontal scroll view because its children reach
		// far past the screen width.
		hv = new HorizontalScrollView( activity );
		hv.addView(al);

		progressBar = new MyProgressBar(activity, "bridano_splash");
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0));

		title = new TitleBar(activity, "Bridano " + Device.VERSION + " -- Settings Manager", LinearLayout.LayoutParams.FILL_PARENT, 32, "titlebar_bg_white", "bridano24", null);
		title.setLayoutParams(new AbsoluteLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0));
		title.show();

		// The title is added before the tab strip and the orientation is vertical, so the title
		// sits above the tabs.
		addView(title);

		setOrientation(VERTICAL);

		addView(hv);

		Device.netcon.syslog.Write("SettingsManager() called");
		// LoadPreferences must follow tab creation because it adds the forms into
		// settingsTabViews[0] to [2]. enforceTabUpdate then lays the tabs out on the UI handler.
		LoadPreferences();
		enforceTabUpdate();
	}

	/**
	 * Redraws the title and posts the tab layout again, which picks up the current
	 * Device.SCREEN_WIDTH.
	 */
	public void refresh(){
		title.refresh();
		enforceTabUpdate();
	}

	/**
	 * Inflates the three forms, sets their labels, hints and saved values, and wires their
	 * listeners. Missing keys fall back to defaults such as autostart on, presence priority "30",
	 * keepalive 180 seconds, history preload 5 and keep 1000 lines, and autoaway after 300
	 * seconds. It ends by calling ActivatePreferences, so the activity receives the loaded values,
	 * and then clears shall_restart.
	 */
	public void LoadPreferences()
	{
		// A local variable that shadows the field; the preferences field is left for
		// SavePreferences to set.
		SharedPreferences preferences = Device.activity.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		general_settings = View.inflate(activity, R.layout.general_settings, null);

		((CheckBox)general_settings.findViewById(R.id.autostart)).setText("Startup on phone boot");
		((CheckBox)general_settings.findViewById(R.id.autostart)).setChecked(preferences.getBoolean("Autostart", true));
		((TextView)general_settings.findViewById(R.id.phonenumber_label)).setText("Your phone number:");
		((EditText)general_settings.findViewById(R.id.phonenumber)).setOnEditorActionListener(
				new android.widget.TextView.OnEditorActionListener() {
                    // Runs on an editor action in the phone field and updates the country label
                    // from the typed number. Returning false leaves the action unconsumed, so the
                    // editor's default handling still takes place.
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        String phone = ((EditText) general_settings.findViewById(R.id.phonenumber)).getText().toString();
                        String country = "Country unknown!";

                        // An empty area code means no prefix matched, and the label then keeps
                        // "Country unknown!".
                        String area = areacodes.getAreaCode(phone);
                        if (!area.equals("")) country = areacodes.getCountry(area);

                        ((TextView) general_settings.findViewById(R.id.country_label)).setText(country);

                        return false;
                    }
                }
        );

		((TextView)general_settings.findViewById(R.id.username_label)).setText("Username:");
		((TextView)general_settings.findViewById(R.id.realm_label)).setText("Realm/Domain name:");
		((TextView)general_settings.findViewById(R.id.password_label)).setText("Password:");
		((EditText)general_settings.findViewById(R.id.password)).setHint("Enter your password");
		((TextView)general_settings.findViewById(R.id.verify_label)).setText("Password verification:");
		((EditText)general_settings.findViewById(R.id.verify)).setHint("Verify your password");
		((TextView)general_settings.findViewById(R.id.host_label)).setText("XMPP Server (optional):");
		((EditText)general_settings.findViewById(R.id.host)).setHint("Enter XMPP server address");
		((TextView)general_settings.findViewById(R.id.port_label)).setText("Port number (optional):");
		((CheckBox)general_settings.findViewById(R.id.ssl)).setText("Enforce using SSL");
		((TextView)general_settings.findViewById(R.id.presence_priority_label)).setText("Presence priority:");
		((EditText)general_settings.findViewById(R.id.presence_priority)).setText(preferences.getString("PresencePriority", "30"));
		// Read before the radio listener is set; the listener overwrites it whenever a button
		// becomes checked.
		account_type = preferences.getInt("AccountType", -1);
		
		((TextView)general_settings.findViewById(R.id.account_type_label)).setText("Your account type:");
		((TextView)general_settings.findViewById(R.id.account_type_bridano)).setText("Bridano");
		((TextView)general_settings.findViewById(R.id.account_type_gtalk)).setText("Google Talk/Gmail");
		((TextView)general_settings.findViewById(R.id.account_type_jabber)).setText("Other Jabber");
		((TextView)general_settings.findViewById(R.id.account_type_new)).setText("Register new at Bridano.COM");

		((RadioGroup)general_settings.findViewById(R.id.account_type_group)).setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener()
        {
			// Maps the checked button to an account type and shows only the fields that type
			// needs. Bridano hides realm, host, port, SSL and verification. Google Talk shows only
			// the realm. A new registration shows only the password verification. Plain Jabber
			// shows realm, host, port and SSL.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch( checkedId )
				{
				case R.id.account_type_bridano:
				{
					account_type = Bridano.account_type_bridano;
					((EditText)general_settings.findViewById(R.id.realm)).setVisibility(View.GONE);
					((EditText)general_settings.findViewById(R.id.host)).setVisibility(View.GONE);
					((EditText)general_settings.findViewById(R.id.verify)).setVisibility(View.GONE);
					((EditText)general_settings.findViewById(R.id.port)).setVisibility(View.GONE);
					((CheckBox)general_settings.findViewById(R.id.ssl)).setVisibility(View.GONE);
					((TextView)general_settings.findViewById(R.id.verify_label)).setVisibility(View.GONE);
					((TextView)general_settings.findViewById(R.id.realm_label)).setVisibility(View.GONE);
					((TextView)general_settings.findViewById(R.id.host_label)).setVisibility(View.GONE);
					((TextView)general_settings.findViewById(R.id.port_label)).setVisibility(View.GONE);
				}
				break;
				case R.id.account_type_gtalk:
				{
					account_type = Bridano.account_type_gtalk;
					((EditText)general_settings.findViewById(R.id.realm)).setHint("gmail.com");
					((EditText)general_settings.findViewById(R.id.realm)).setVisibility(View.VISIBLE);
					((EditText)general_settings.findViewById(R.id.verify)).setVisibility(View.GONE);
					((EditText)general_settings.findViewById(R.id.host)).setVisibility(View.GONE);
					((EditText)general_settings.findViewById(R.id.port)).setVisibility(View.GONE);
					((CheckBox)general_settings.findViewById(R.id.ssl)).setVisibility(View.GONE);
					((TextView)general_settings.findViewById(R.id.verify_label)).setVisibility(View.GONE);
					((TextView)general_settings.findViewById(R.id.realm_label)).setVisibility(View.VISIBLE);
					((TextView)general_settings.findViewById(R.id.host_label)).setVisibility(View.GONE);
					((TextView)general_settings.findViewById(R.id.port_label)).setVisibility(View.GONE);
				}	
				break;
				case R.id.account_type_new:
				{
					account_type = Bridano.account_type_new;
					((EditText)general_settings.findViewById(R.id.realm)).setVisibility(View.GONE);
					((EditText)general_settings.findViewById(R.id.host)).setVisibility(View.GONE);
					((EditText)general_settings.findViewById(R.id.verify)).setVisibility(View.VISIBLE);
					((EditText)general_settings.findViewById(R.id.port)).setVisibility(View.GONE);
					((CheckBox)general_settings.findViewById(R.id.ssl)).setVisibility(View.GONE);
					((TextView)general_settings.findViewById(R.id.verify_label)).setVisibility(View.VISIBLE);
					((TextView)general_settings.findViewById(R.id.realm_label)).setVisibility(View.GONE);
					((TextView)general_settings.findViewById(R.id.host_label)).setVisibility(View.GONE);
					((TextView)general_settings.findViewById(R.id.port_label)).setVisibility(View.GONE);
				}
				break;
				// The Jabber radio button has no case of its own, so its id, and any other id,
				// ends up here.
				default:
				{
					account_type = Bridano.account_type_jabber;
					((EditText)general_settings.findViewById(R.id.realm)).setHint("domain.com");
					((EditText)general_settings.findViewById(R.id.host)).setHint("jabber.domain.com");
					((EditText)general_settings.findViewById(R.id.port)).setHint("5222");
					((EditText)general_settings.findViewById(R.id.realm)).setVisibility(View.VISIBLE);
					((EditText)general_settings.findViewById(R.id.verify)).setVisibility(View.GONE);
					((EditText)general_settings.findViewById(R.id.host)).setVisibility(View.VISIBLE);
					((EditText)general_settings.findViewById(R.id.port)).setVisibility(View.VISIBLE);
					((CheckBox)general_settings.findViewById(R.id.ssl)).setVisibility(View.VISIBLE);
					((TextView)general_settings.findViewById(R.id.verify_label)).setVisibility(View.GONE);
					((TextView)general_settings.findViewById(R.id.realm_label)).setVisibility(View.VISIBLE);
					((TextView)general_settings.findViewById(R.id.host_label)).setVisibility(View.VISIBLE);
					((TextView)general_settings.findViewById(R.id.port_label)).setVisibility(View.VISIBLE);
				}
				break;
				}
			}

        });

		// The listener is installed first so that checking the stored type here fires it and
		// applies that type's field visibility. With no stored type (-1), no button is checked and
		// no visibility is changed here.
		if(account_type >= 0){
			((RadioGroup)general_settings.findViewById(R.id.account_type_group)).check( getResourceIdByType(account_type));
		}

		((CheckBox)general_settings.findViewById(R.id.ssl)).setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener()
        {
            // Shows a warning dialog each time SSL is switched on; switching it off does nothing.
            @Override
			public void onCheckedChanged(CompoundButton button, boolean is_checked)
            {
				if(is_checked)
				{
					new AlertDialog.Builder(Device.activity)
							.setMessage("Make sure you set valid Port number for your XMPP server. Common SSL ports are: 5223 or 443")
							.setTitle("Warning!")
							.setCancelable(true)
							.show();
				}
			}
        });


		((EditText)general_settings.findViewById(R.id.phonenumber)).setText(preferences.getString("PhoneNumber", ""));
		((EditText)general_settings.findViewById(R.id.username)).setText(preferences.getString("Username", ""));
		((EditText)general_settings.findViewById(R.id.password)).setText(preferences.getString("Password", ""));
		((EditText)general_settings.findViewById(R.id.verify)).setText(preferences.getString("Password", ""));
		((EditText)general_settings.findViewById(R.id.host)).setText(preferences.getString("Host", ""));
		((EditText)general_settings.findViewById(R.id.port)).setText(preferences.getString("Port", ""));
		((EditText)general_settings.findViewById(R.id.realm)).setText(preferences.getString("Realm", ""));
		((CheckBox)general_settings.findViewById(R.id.ssl)).setChecked(preferences.getBoolean("UseSSL", false));

		// The same lookup as the editor-action listener, done once for the stored number so the
		// label is right before the user edits anything.
		String country = "Country unknown!";
		String area = areacodes.getAreaCode(preferences.getString("PhoneNumber", ""));
		if(!area.equals("")) country = areacodes.getCountry(area);
		((TextView)general_settings.findViewById(R.id.country_label)).setText(country);

		// IM form: each of the four services has an enable checkbox, an ID and a password, with
		// all services off and both fields empty by default.
		im_settings = View.inflate(activity, R.layout.im_settings, null);
		((CheckBox)im_settings.findViewById(R.id.msn_enable)).setText("Enable MSN/Live Messenger");
		((CheckBox)im_settings.findViewById(R.id.msn_enable)).setChecked(preferences.getBoolean("MSNEnable", false));
		((TextView)im_settings.findViewById(R.id.msn_id_label)).setText("Your MSN ID:");
		((EditText)im_settings.findViewById(R.id.msn_id)).setText(preferences.getString("MSNUsername", ""));
		((TextView)im_settings.findViewById(R.id.msn_password_label)).setText("Your MSN password:");
		((EditText)im_settings.findViewById(R.id.msn_password)).setText(preferences.getString("MSNPassword", ""));

		((CheckBox)im_settings.findViewById(R.id.yahoo_enable)).setText("Enable Yahoo! Messenger");
		((CheckBox)im_settings.findViewById(R.id.yahoo_enable)).setChecked(preferences.getBoolean("YAHOOEnable", false));
		((TextView)im_settings.findViewById(R.id.yahoo_id_label)).setText("Your Yahoo! screenname:");
		((EditText)im_settings.findViewById(R.id.yahoo_id)).setText(preferences.getString("YAHOOUsername", ""));
		((TextView)im_settings.findViewById(R.id.yahoo_password_label)).setText("Your Yahoo! password:");
		((EditText)im_settings.findViewById(R.id.yahoo_password)).setText(preferences.getString("YAHOOPassword", ""));

		((CheckBox)im_settings.findViewById(R.id.aim_enable)).setText("Enable AOL Instant Messenger");
		((CheckBox)im_settings.findViewById(R.id.aim_enable)).setChecked(preferences.getBoolean("AIMEnable", false));
		((TextView)im_settings.findViewById(R.id.aim_id_label)).setText("Your AIM screenname:");
		((EditText)im_settings.findViewById(R.id.aim_id)).setText(preferences.getString("AIMUsername", ""));
		((TextView)im_settings.findViewById(R.id.aim_password_label)).setText("Your AIM password:");
		((EditText)im_settings.findViewById(R.id.aim_password)).setText(preferences.getString("AIMPassword", ""));

		((CheckBox)im_settings.findViewById(R.id.icq_enable)).setText("Enable ICQ");
		((CheckBox)im_settings.findViewById(R.id.icq_enable)).setChecked(preferences.getBoolean("ICQEnable", false));
		((TextView)im_settings.findViewById(R.id.icq_id_label)).setText("Your ICQ UIN:");
		((EditText)im_settings.findViewById(R.id.icq_id)).setText(preferences.getString("ICQUsername", ""));
		((TextView)im_settings.findViewById(R.id.icq_password_label)).setText("Your ICQ password:");
		((EditText)im_settings.findViewById(R.id.icq_password)).setText(preferences.getString("ICQPassword", ""));

		((CheckBox)im_settings.findViewById(R.id.msn_enable)).setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener()
			{
				// This and the three listeners below each show their service's credentials box
				// while its checkbox is checked, and set it to GONE so it takes no space
				// otherwise.
				@Override
				public void onCheckedChanged(CompoundButton button, boolean is_checked)
				{
					if(is_checked)
					{
						((LinearLayout)im_settings.findViewById(R.id.msn_box)).setVisibility(View.VISIBLE);
					}
					else
					{
						((LinearLayout)im_settings.findViewById(R.id.msn_box)).setVisibility(View.GONE);
					}
			}
		});

		((CheckBox)im_settings.findViewById(R.id.yahoo_enable)).setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean is_checked)
				{
					if(is_checked)
					{
						((LinearLayout)im_settings.findViewById(R.id.yahoo_box)).setVisibility(View.VISIBLE);
					}
					else
					{
						((LinearLayout)im_settings.findViewById(R.id.yahoo_box)).setVisibility(View.GONE);
					}
			}
		});

		((CheckBox)im_settings.findViewById(R.id.aim_enable)).setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean is_checked)
				{
					if(is_checked)
					{
						((LinearLayout)im_settings.findViewById(R.id.aim_box)).setVisibility(View.VISIBLE);
					}
					else
					{
						((LinearLayout)im_settings.findViewById(R.id.aim_box)).setVisibility(View.GONE);
					}
			}
		});

		((CheckBox)im_settings.findViewById(R.id.icq_enable)).setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean is_checked)
				{
					if(is_checked)
					{
						((LinearLayout)im_settings.findViewById(R.id.icq_box)).setVisibility(View.VISIBLE);
					}
					else
					{
						((LinearLayout)im_settings.findViewById(R.id.icq_box)).setVisibility(View.GONE);
					}
			}
		});

		// The checkboxes got their stored state before these listeners were attached, so the
		// listeners never ran for it; these checks set the starting visibility of each box
		// directly.
		if( ((CheckBox)im_settings.findViewById(R.id.msn_enable)).isChecked() )
		{
			((LinearLayout)im_settings.findViewById(R.id.msn_box)).setVisibility(View.VISIBLE);
		}
		else ((LinearLayout)im_settings.findViewById(R.id.msn_box)).setVisibility(View.GONE);

		if( ((CheckBox)im_settings.findViewById(R.id.yahoo_enable)).isChecked() )
		{
			((LinearLayout)im_settings.findViewById(R.id.yahoo_box)).setVisibility(View.VISIBLE);
		}
		else ((LinearLayout)im_settings.findViewById(R.id.yahoo_box)).setVisibility(View.GONE);

		if( ((CheckBox)im_settings.findViewById(R.id.aim_enable)).isChecked() )
		{
			((LinearLayout)im_settings.findViewById(R.id.aim_box)).setVisibility(View.VISIBLE);
		}
		else ((LinearLayout)im_settings.findViewById(R.id.aim_box)).setVisibility(View.GONE);

		if( ((CheckBox)im_settings.findViewById(R.id.icq_enable)).isChecked() )
		{
			((LinearLayout)im_settings.findViewById(R.id.icq_box)).setVisibility(View.VISIBLE);
		}
		else ((LinearLayout)im_settings.findViewById(R.id.icq_box)).setVisibility(View.GONE);

		// Other form: contact list, chat bubbles, call screen lock, notification sounds and
		// vibration, tone files, keepalive, history, storage paths and autoaway, each filled from
		// its stored value or default.
		other_settings = View.inflate(activity, R.layout.other_settings, null);
		((CheckBox)other_settings.findViewById(R.id.hide_offline)).setText("Hide offline contacts");
		((CheckBox)other_settings.findViewById(R.id.hide_offline)).setChecked(preferences.getBoolean("HideOffline", true));
		((CheckBox)other_settings.findViewById(R.id.enable_chat_bubbles)).setText("Enable chat bubbles");
		((CheckBox)other_settings.findViewById(R.id.enable_chat_bubbles)).setChecked(preferences.getBoolean("EnableChatBubbles", false));
		((CheckBox)other_settings.findViewById(R.id.lock_screen)).setText("Lock screen while in call");
		((CheckBox)other_settings.findViewById(R.id.lock_screen)).setChecked(preferences.getBoolean("LockScreen", true));
		((CheckBox)other_settings.findViewById(R.id.audio_notifications)).setText("Enable audio notifications");
		((CheckBox)other_settings.findViewById(R.id.audio_notifications)).setChecked(preferences.getBoolean("AudioNotifications", true));
		((CheckBox)other_settings.findViewById(R.id.vibro_notifications)).setText("Enable vibro notifications");
		((CheckBox)other_settings.findViewById(R.id.vibro_notifications)).setChecked(preferences.getBoolean("VibroNotifications", true));
		((TextView)other_settings.findViewById(R.id.ringtone_file_label)).setText("Ring tone:");
		((EditText)other_settings.findViewById(R.id.ringtone_file)).setHint("");
		((EditText)other_settings.findViewById(R.id.ringtone_file)).setText(preferences.getString("RingtoneFile", ""));
		((Button)other_settings.findViewById(R.id.ringtone_button)).setText("Choose");
		((Button)other_settings.findViewById(R.id.ringtone_button)).setOnClickListener(new android.view.View.OnClickListener()
		{@Override
		public void onClick(View v)
		{
			// Opens a file browser in place of the settings view. Its callback switches back to
			// the settings view, drops the browser reference and copies the chosen name into the
			// ringtone field. A null name leaves the field as it was.
			SettingsManager.activity.fsbrowser = new FSBrowserView(SettingsManager.activity, false, new FSBrowserCallback()
			{
				@Override
				public void onFileSelected(byte[] data, String FileName)
				{
					SettingsManager.activity.switchView( Bridano.ViewTypes.SETTINGS );
					SettingsManager.activity.fsbrowser = null;
					if( FileName != null ) ((EditText)other_settings.findViewById(R.id.ringtone_file)).setText( FileName );
				}
			});

			// The browser is set as the content view before switchView is told that the FSBROWSER
			// view is current.
			SettingsManager.activity.setContentView( SettingsManager.activity.fsbrowser );
			SettingsManager.activity.switchView( Bridano.ViewTypes.FSBROWSER );
		}
		});
		((TextView)other_settings.findViewById(R.id.notification_file_label)).setText("Notification tone:");
		((EditText)other_settings.findViewById(R.id.notification_file)).setHint("");
		((EditText)other_settings.findViewById(R.id.notification_file)).setText(preferences.getString("NotificationFile", ""));
		((Button)other_settings.findViewById(R.id.notification_button)).setText("Choose");
		((Button)other_settings.findViewById(R.id.notification_button)).setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same flow as the ringtone chooser, but the chosen name goes into the
				// notification tone field.
				SettingsManager.activity.fsbrowser = new FSBrowserView(SettingsManager.activity, false, new FSBrowserCallback()
				{
					@Override
					public void onFileSelected(byte[] data, String FileName)
					{
						SettingsManager.activity.switchView( Bridano.ViewTypes.SETTINGS );
						SettingsManager.activity.fsbrowser = null;
						if( FileName != null ) ((EditText)other_settings.findViewById(R.id.notification_file)).setText( FileName );
					}
				});

				SettingsManager.activity.setContentView( SettingsManager.activity.fsbrowser );
				SettingsManager.activity.switchView( Bridano.ViewTypes.FSBROWSER );
			}
		});

		((TextView)other_settings.findViewById(R.id.keepalive_label)).setText("Keepalive interval:");
		((EditText)other_settings.findViewById(R.id.keepalive)).setHint("Seconds");
		((EditText)other_settings.findViewById(R.id.keepalive)).setText(Integer.toString(preferences.getInt("KeepaliveInterval", 180)));
		((TextView)other_settings.findViewById(R.id.history_preload_label)).setText("History lines to preload in chat:");
		((EditText)other_settings.findViewById(R.id.history_preload)).setHint("Lines");
		((EditText)other_settings.findViewById(R.id.history_preload)).setText(Integer.toString(preferences.getInt("HistoryPreload", 5)));
		((TextView)other_settings.findViewById(R.id.history_keep_label)).setText("History lines to keep in file:");
		((EditText)other_settings.findViewById(R.id.history_keep)).setHint("Lines");
		((EditText)other_settings.findViewById(R.id.history_keep)).setText(Integer.toString(preferences.getInt("HistoryKeep", 1000)));
		((TextView)other_settings.findViewById(R.id.download_path_label)).setText("Store downloads to:");
		((EditText)other_settings.findViewById(R.id.download_path)).setHint("");
		((EditText)other_settings.findViewById(R.id.download_path)).setText(preferences.getString("DownloadPath", "/sdcard/bridano/downloads"));
		((TextView)other_settings.findViewById(R.id.history_path_label)).setText("Store chat history files to:");
		((EditText)other_settings.findViewById(R.id.history_path)).setHint("");
		((EditText)other_settings.findViewById(R.id.history_path)).setText(preferences.getString("HistoryPath", "/sdcard/bridano"));
		((TextView)other_settings.findViewById(R.id.autoaway_interval_label)).setText("Autoaway after:");
		((EditText)other_settings.findViewById(R.id.autoaway_interval)).setText(Integer.toString(preferences.getInt("AutoawayInterval", 300)));
		((EditText)other_settings.findViewById(R.id.autoaway_interval)).setHint("Seconds");
		((TextView)other_settings.findViewById(R.id.autoaway_status_label)).setText("Autoaway status message:");
		((EditText)other_settings.findViewById(R.id.autoaway_status)).setText(preferences.getString("AutoawayStatus", "Autoaway: Gone"));
		((EditText)other_settings.findViewById(R.id.autoaway_status)).setHint("Enter away message here");

		// Attaches each form as the single child of its tab's scroll view, in the order general,
		// IM, other.
		settingsTabViews[0].addView(general_settings);
		settingsTabViews[1].addView(im_settings);
		settingsTabViews[2].addView(other_settings);
		
		// Pushes the loaded values to the activity right away, before any save.
		ActivatePreferences();

		// Loading changes no stored value, so no restart is pending afterwards.
		shall_restart = false;
	}

	/**
	 * Validates the forms in order and stops at the first problem, showing a toast and returning
	 * false. On that path editor.commit() is never reached, so nothing is written. The phone
	 * number must map to a country, username and password must be non-empty, a new registration's
	 * verification must match, a Jabber-type account needs a realm, and every numeric field must
	 * parse. On success it commits, activates the values again and returns true.
	 */
	public boolean SavePreferences()
	{
		preferences = Device.activity.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// A fresh editor for each save; the save helpers stage values into it, and only the commit
		// below writes them to the file.
		editor = preferences.edit();

		shall_restart = false;

		// getCountry is called even for an empty area code; an empty country marks the number as
		// invalid.
		String phone = ((EditText)general_settings.findViewById(R.id.phonenumber)).getText().toString();
		String area = areacodes.getAreaCode(phone);
		String country = areacodes.getCountry(area);

		if(country.equals(""))
		{
			toast = Toast.makeText(activity, "You entered wrong phone number!\n" +
					"Please provide your mobile phone number in international format!", Toast.LENGTH_LONG );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();

			return false;
		}

		// Saved with Important set, so changing the phone number or the account type sets
		// shall_restart.
		saveString(true, "PhoneNumber", phone );
		saveInt(true, "AccountType", account_type );

		if( ((EditText)general_settings.findViewById(R.id.username)).getText().toString().length() < 1 )
		{
			toast = Toast.makeText(activity, "Username is wrongly defined!", Toast.LENGTH_SHORT );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();

			return false;
		}
		else
		{
			// The username is staged only after it passes the non-empty check.
			saveString(true, "Username", ((EditText)general_settings.findViewById(R.id.username)).getText().toString() );
		}
		if( ((EditText)general_settings.findViewById(R.id.password)).getText().toString().length() < 1 )
		{
			toast = Toast.makeText(activity, "Password is wrongly defined!", Toast.LENGTH_SHORT );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();

			return false;
		}
		else
		{
			// The password is staged before the verification check. If that check fails, the
			// method returns before the commit and the staged value is never written.
			saveString(true, "Password", ((EditText)general_settings.findViewById(R.id.password)).getText().toString() );

			// Verification only matters for a new registration, the one type whose form shows the
			// verify field.
			if(account_type == Bridano.account_type_new)
			{
				String p = ((EditText)general_settings.findViewById(R.id.password)).getText().toString();
				String v = ((EditText)general_settings.findViewById(R.id.verify)).getText().toString();
				if(!p.equals(v))
				{
					toast = Toast.makeText(activity, "Password verification does not match!", Toast.LENGTH_SHORT );
					toast.setGravity( Gravity.CENTER, 0, 0 );
					toast.show();

					return false;
				}
			}
		}

		// A realm is required only when the account type is none of Bridano, new registration or
		// Google Talk. That covers plain Jabber and also -1 when no type is chosen.
		if( ((EditText)general_settings.findViewById(R.id.realm)).getText().toString().length() < 1  && account_type != Bridano.account_type_bridano && account_type != Bridano.account_type_new && account_type != Bridano.account_type_gtalk)
		{
			toast = Toast.makeText(activity, "Realm/Domain is wrongly defined!", Toast.LENGTH_SHORT );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();

			return false;
		}
		else
		{
			saveString(true, "Realm", ((EditText)general_settings.findViewById(R.id.realm)).getText().toString() );
		}

		// Host, port and SSL are saved without validation but still count as important for a
		// restart.
		saveString(true, "Host", ((EditText)general_settings.findViewById(R.id.host)).getText().toString() );
		saveString(true, "Port", ((EditText)general_settings.findViewById(R.id.port)).getText().toString() );
		saveBoolean(true, "UseSSL", ((CheckBox)general_settings.findViewById(R.id.ssl)).isChecked() );

		// Everything in this block is saved with Important false, so changing it never sets
		// shall_restart. A NumberFormatException from any parsed field aborts the whole save
		// before the commit.
		try
		{
		saveBoolean(false, "Autostart", ((CheckBox)general_settings.findViewById(R.id.autostart)).isChecked() );
		// Parsing and re-formatting normalises the priority, so "030" is stored as "30";
		// non-numeric text throws into the catch below.
		saveString(false, "PresencePriority", Integer.toString( Integer.parseInt( ((EditText)general_settings.findViewById(R.id.presence_priority)).getText().toString() ) ) );

		saveBoolean(false, "MSNEnable", ((CheckBox)im_settings.findViewById(R.id.msn_enable)).isChecked() );
		saveString(false, "MSNUsername", ((EditText)im_settings.findViewById(R.id.msn_id)).getText().toString() );
		saveString(false, "MSNPassword", ((EditText)im_settings.findViewById(R.id.msn_password)).getText().toString() );

		saveBoolean(false, "YAHOOEnable", ((CheckBox)im_settings.findViewById(R.id.yahoo_enable)).isChecked() );
		saveString(false, "YAHOOUsername", ((EditText)im_settings.findViewById(R.id.yahoo_id)).getText().toString() );
		saveString(false, "YAHOOPassword", ((EditText)im_settings.findViewById(R.id.yahoo_password)).getText().toString() );

		saveBoolean(false, "AIMEnable", ((CheckBox)im_settings.findViewById(R.id.aim_enable)).isChecked() );
		saveString(false, "AIMUsername", ((EditText)im_settings.findViewById(R.id.aim_id)).getText().toString() );
		saveString(false, "AIMPassword", ((EditText)im_settings.findViewById(R.id.aim_password)).getText().toString() );

		saveBoolean(false, "ICQEnable", ((CheckBox)im_settings.findViewById(R.id.icq_enable)).isChecked() );
		saveString(false, "ICQUsername", ((EditText)im_settings.findViewById(R.id.icq_id)).getText().toString() );
		saveString(false, "ICQPassword", ((EditText)im_settings.findViewById(R.id.icq_password)).getText().toString() );

		saveBoolean(false, "HideOffline", ((CheckBox)other_settings.findViewById(R.id.hide_offline)).isChecked() );
		saveBoolean(false, "EnableChatBubbles", ((CheckBox)other_settings.findViewById(R.id.enable_chat_bubbles)).isChecked() );
		saveBoolean(false, "LockScreen", ((CheckBox)other_settings.findViewById(R.id.lock_screen)).isChecked() );
		saveBoolean(false, "AudioNotifications", ((CheckBox)other_settings.findViewById(R.id.audio_notifications)).isChecked() );
		saveBoolean(false, "VibroNotifications", ((CheckBox)other_settings.findViewById(R.id.vibro_notifications)).isChecked() );
		saveString(false, "RingtoneFile", ((EditText)other_settings.findViewById(R.id.ringtone_file)).getText().toString() );
		saveString(false, "NotificationFile", ((EditText)other_settings.findViewById(R.id.notification_file)).getText().toString() );
		// These are stored with saveInt, so they sit in the file as ints, matching the getInt
		// reads in LoadPreferences.
		saveInt(false, "KeepaliveInterval", Integer.parseInt( ((EditText)other_settings.findViewById(R.id.keepalive)).getText().toString() ) );
		saveInt(false, "HistoryPreload", Integer.parseInt( ((EditText)other_settings.findViewById(R.id.history_preload)).getText().toString() ) );
		saveInt(false, "HistoryKeep", Integer.parseInt( ((EditText)other_settings.findViewById(R.id.history_keep)).getText().toString() ) );
		saveString(false, "HistoryPath", ((EditText)other_settings.findViewById(R.id.history_path)).getText().toString() );
		saveString(false, "DownloadPath", ((EditText)other_settings.findViewById(R.id.download_path)).getText().toString() );
		saveInt(false, "AutoawayInterval", Integer.parseInt( ((EditText)other_settings.findViewById(R.id.autoaway_interval)).getText().toString() ) );
		saveString(false, "AutoawayStatus", ((EditText)other_settings.findViewById(R.id.autoaway_status)).getText().toString() );
		}
		catch(NumberFormatException e)
		{
			toast = Toast.makeText(activity, "Numbers are wrongly defined!", Toast.LENGTH_SHORT );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();

			return false;
		}

		// The commit comes before ActivatePreferences, which reads the Starrs, ConfList and
		// presence keys from the file.
		editor.commit();
		ActivatePreferences();

		// When a restart is pending this branch only announces it; the reload message below is
		// sent only when no important value changed. shall_restart stays set for callers to read.
		if(shall_restart)
		{
			toast = Toast.makeText(activity, "Settings have been saved.\nXMPPService will be restarted!", Toast.LENGTH_LONG );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();
		}
		else
		{
			toast = Toast.makeText(activity, "Settings have been saved!", Toast.LENGTH_SHORT );
			toast.setGravity( Gravity.CENTER, 0, 0 );
			toast.show();
			// The reload request goes out only when a service socket exists.
			if( SettingsManager.activity.xmpp_service_socket != null )
				SettingsManager.activity.xmpp_service_socket.Write( "<reload_preferences/>" );
		}

		return true;
	}

	/**
	 * Stages a string only when it differs from the stored one, with a missing key read as "". For
	 * example, saving an empty Host the first time matches "", so nothing is written and
	 * shall_restart stays unset.
	 */
	void saveString(boolean Important, String Name, String NewValue)
	{
		String old_value = preferences.getString(Name, "");

		if(!old_value.equals(NewValue))
		{
			editor.putString(Name, NewValue);
			if(Important) shall_restart = true;
		}
	}

	void saveInt(boolean Important, String Name, int NewValue)
	{
		// -99999 marks a missing key, so the first save of any other int counts as a change. For
		// example, saving AccountType -1 with no stored value writes -1 and, being important, sets
		// shall_restart.
		int old_value = preferences.getInt(Name, -99999);

		if(old_value != NewValue)
		{
			editor.putInt(Name, NewValue);
			if(Important) shall_restart = true;
		}
	}

	/**
	 * Unlike the other two helpers, this one always stages the value. It sets shall_restart only
	 * when the value differs from the stored one, with a missing key read as false.
	 */
	void saveBoolean(boolean Important, String Name, boolean NewValue)
	{
		boolean old_value = preferences.getBoolean(Name, false);

		if(old_value != NewValue)
		{
			if(Important) shall_restart = true;
		}

		editor.putBoolean(Name, NewValue);
	}

	/**
	 * Copies form values into the activity's fields and helpers, then reloads starred contacts,
	 * conference names and the last presence from the file, and sets the activity's not_complete
	 * flag. Most values come from the form fields rather than the file, so it reflects whatever
	 * the forms hold when called.
	 */
	public void ActivatePreferences()
	{
		SharedPreferences preferences = Device.activity.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		SettingsManager.activity.username = ((EditText)general_settings.findViewById(R.id.username)).getText().toString();
		SettingsManager.activity.password = ((EditText)general_settings.findViewById(R.id.password)).getText().toString();
		SettingsManager.activity.realm = ((EditText)general_settings.findViewById(R.id.realm)).getText().toString();
		SettingsManager.activity.autoaway_interval = Integer.parseInt( ((EditText)other_settings.findViewById(R.id.autoaway_interval)).getText().toString() );
		SettingsManager.activity.autoaway_status = ((EditText)other_settings.findViewById(R.id.autoaway_status)).getText().toString();
		SettingsManager.activity.hide_offline = ((CheckBox)other_settings.findViewById(R.id.hide_offline)).isChecked();
		SettingsManager.activity.chat_manager_view.setBubbles( ((CheckBox)other_settings.findViewById(R.id.enable_chat_bubbles)).isChecked() );
		SettingsManager.activity.play.enabled = ((CheckBox)other_settings.findViewById(R.id.audio_notifications)).isChecked();
		SettingsManager.activity.play.vibrate = ((CheckBox)other_settings.findViewById(R.id.vibro_notifications)).isChecked();
		SettingsManager.activity.lock_screen = ((CheckBox)other_settings.findViewById(R.id.lock_screen)).isChecked();
		SettingsManager.activity.history.setBase( ((EditText)other_settings.findViewById(R.id.history_path)).getText().toString() );
		SettingsManager.activity.history.setKeep( Integer.parseInt( ((EditText)other_settings.findViewById(R.id.history_keep)).getText().toString() ) );
		SettingsManager.activity.history.setPreload( Integer.parseInt( ((EditText)other_settings.findViewById(R.id.history_preload)).getText().toString() ) );
		SettingsManager.activity.presence_priority = Integer.parseInt( ((EditText)general_settings.findViewById(R.id.presence_priority)).getText().toString() );
		// Notification volume appears on no form; it is read from the file with a default of 0.5.
		SettingsManager.activity.play.volume = preferences.getFloat("NotificationVolume", 0.5f);

		// Bridano and new-registration accounts always get the realm bridano.com, whatever the
		// realm field holds.
		if(account_type == Bridano.account_type_bridano || account_type == Bridano.account_type_new) SettingsManager.activity.realm = "bridano.com";

		// Conference rosters always show offline members, while the others follow the hide-offline
		// setting; empty roster slots are skipped.
		for (int i=0; i<SettingsManager.activity.num_of_rosters; i++)
		{
			if (SettingsManager.activity.rosterModelViews[i] != null)
			{
				if (SettingsManager.activity.rosterModelViews[i].my_contact_type == RosterItem.ContactTypes.conference)
					SettingsManager.activity.rosterModelViews[i].filter.setHideOffline(false);
				else
					SettingsManager.activity.rosterModelViews[i].filter.setHideOffline(SettingsManager.activity.hide_offline);
			}
		}

		// Starrs is a space-separated list. The loop takes the text before each space and keeps
		// the rest, and the last piece is added after the loop. For example, "alice bob carol"
		// adds "alice" and "bob" inside the loop, leaves "carol" for the line below, and an empty
		// string adds nothing.
		SettingsManager.activity.roster._starr.clear();
		String Starrs = preferences.getString("Starrs", "");

		while (true)
		{
			int i = Starrs.indexOf(" ");
			if (i > -1) 
			{
				String Starr = Starrs.substring(0, i);
				SettingsManager.activity.roster._starr.add(Starr);

				Starrs = Starrs.substring(i + 1);
			}
			else break;
		}

		if (Starrs.length() > 0) SettingsManager.activity.roster._starr.add(Starrs);

		SettingsManager.activity.roster._conflist.clear();
		// Conference names are split on spaces and empty pieces are skipped, so an empty stored
		// value adds no names.
		String confnames[] = preferences.getString("ConfList", "").split(" ");

		for (int i=0; i<confnames.length; i++)
		{
			if (confnames[i].length() > 0)
			SettingsManager.activity.roster._conflist.add(confnames[i]);
		}
		
		// Restores the last stored presence, defaulting to the status "Available" and presence
		// type 0.
		SettingsManager.activity.my_roster_item.
		SetPresenceStatus(preferences.getString("CurrentPresenceStatus", "Available"));
		SettingsManager.activity.my_roster_item.
		SetPresenceType(RosterItem.PresenceTypes.fromInt(	preferences.getInt("CurrentPresenceType",	0)));

		// Cleared here, then set again if required credentials are missing. Bridano, new
		// registration and Google Talk need a username and password. Every other type, including
		// -1, also needs a realm.
		SettingsManager.activity.not_complete = false;

		if( ( account_type == Bridano.account_type_bridano || account_type == Bridano.account_type_new || account_type == Bridano.account_type_gtalk )
				&& ( SettingsManager.activity.username.equals("") || SettingsManager.activity.password.equals("") )
		)
		{
			SettingsManager.activity.not_complete = true;
		}

		if( ( account_type != Bridano.account_type_bridano && account_type != Bridano.account_type_new && account_type != Bridano.account_type_gtalk )
				&& ( SettingsManager.activity.username.equals("") || SettingsManager.activity.password.equals("") || SettingsManager.activity.realm.equals("") )
		)
		{
			SettingsManager.activity.not_complete = true;
		}
	}

	/**
	 * Maps an account-type constant to its radio button id, or -1 for an unknown type;
	 * LoadPreferences calls it only for a non-negative stored type.
	 */
	public int getResourceIdByType(int AccountType){
		switch(AccountType){
		case Bridano.account_type_bridano:{return R.id.account_type_bridano;}
		case Bridano.account_type_gtalk:{return R.id.account_type_gtalk;}
		case Bridano.account_type_jabber:{return R.id.account_type_jabber;}
		case Bridano.account_type_new:{return R.id.account_type_new;}
		}
		return -1;
	}
	/**
	 * Posts one runnable per tab to the UI handler. Each runnable makes its tab visible and
	 * applies its header and body layout again at x = i * SCREEN_WIDTH, so a new screen width
	 * moves the tabs to match. Null tabs are skipped.
	 */
	public void enforceTabUpdate(){
		for(int i=0; i<num_of_tabs;i++){
			if(settingsTabViews[i]==null) continue;
			// A final copy of the index is needed because the anonymous runnable can only capture
			// final locals; it also fixes each runnable to its own tab.
			final int I = i;

			Runnable UI = new Runnable() {

				@Override
				public void run() {
					settingsTabViews[I].setVisibility(View.VISIBLE);
					settingsNameViews[I].setLayoutParams(new AbsoluteLayout.LayoutParams(
							Device.SCREEN_WIDTH, 32, I*Device.SCREEN_WIDTH, 0));
					settingsNameViews[I].show();
					settingsTabViews[I].setLayoutParams(new AbsoluteLayout.LayoutParams(
							Device.SCREEN_WIDTH, LayoutParams.FILL_PARENT, I*Device.SCREEN_WIDTH, 32));
				}
			}; uiHandler.post(UI);

		}
	}
}
