/*
 * Gathers the program's display text into public static final fields, grouped by screen under
 * divider comments, so other code can refer to each piece of text by name instead of repeating a
 * literal. Nothing here runs logic. Each String field set from a literal is a compile-time
 * constant, and Java copies such constants into every class that reads them, so a changed value
 * shows up only after those classes are recompiled. The four arrays work differently: they are
 * built when the class is initialised and are read at run time. They come in two pairs whose
 * entries match by index.
 */
package com.bridano;

/**
 *  User-visible text of the application. To localize the application,
 *  translate the values of these constants into the target language.
 */
public class Language {
// COMMON LABELS ===============================

    public static final String MENU_QUIT = "Quit";
    /**
     * Differs from MENU_QUIT only in also naming the sign-out. Both are plain labels, and the
     * action behind each is decided wherever the label is used.
     */
    public static final String MENU_SIGNOUT = "Quit & Sign Out";
    public static final String MENU_CONTACTS = "Contacts";
    public static final String MENU_FEATURES = "Features";
    public static final String MENU_SETTINGS = "Settings";
    public static final String MENU_ABOUT = "About";
// MAIN SCREEN ==================================
    public static final String MESSAGE_COPIED_TO_CLIPBOARD = "Message copied to clipboard";
    public static final String WARNING = "Warning!";
    /**
     * Names both states in one label. HIDE_OFFLINE_CONTACTS near the end is a separate field for
     * the settings checkbox wording.
     */
    public static final String MENU_SHOW_HIDE_OFFLINE = "Show/Hide Offline";
    public static final String MENU_SEARCH_CONTACT = "Search contact";
    public static final String NOT_CONNECTED = "Not connected";
    public static final String RETRIEVING_CONTACTS = "Retrieving roster...";
    /**
     * Holds twelve display names. Entry i names the same roster group as entry i of ROSTER_ICONS.
     * The comma after the last entry is legal in a Java array initializer and adds no element.
     */
    public static final String [] ROSTER_NAMES = { // IMPORTANT: do not change order of elements in this array !!!
        "General Contacts",
        "Google Talk",
        "MSN Messenger",
        "Yahoo!",
        "ICQ",
        "AIM",
        "Gizmo5",
        "Bridano",
        "Jabber Conference (MUC)",
        "Talkster FWC",
        "SIP Soft-phones",
        "Phonebook",
    };
    /**
     * Holds twelve keys matched to ROSTER_NAMES by position; for example, index 10 pairs SIP
     * Soft-phones with sip and index 11 pairs Phonebook with pstn. These are short lowercase keys
     * rather than sentences, so a translation leaves them unchanged. Reordering either array alone
     * would give a roster name the wrong key.
     */
    public static final String [] ROSTER_ICONS = { // IMPORTANT: do not change order of elements in this array !!!
        "jabber",
        "gtalk",
        "msn",
        "yahoo",
        "icq",
        "aim",
        "gizmo",
        "bridano",
        "conference",
        "talkster",
        "sip",
        "pstn",
    };


// CHAT SCREEN ==================================
    public static final String NO_MORE_ACTIVE_CHATS = "No more active chats!";
    /**
     * Contains a \n escape, so the text shows on two lines. A translation keeps the escape where
     * the break is wanted.
     */
    public static final String NO_ACTIVE_CHATS = "No active chats!\nStart new chat by clicking on a contact.";
    public static final String CHOOSE_SMILEY = "Choose smiley";
    public static final String LOCK_SCREEN = "Lock screen while in call";

// LOGIN SCREEN =================================

    public static final String USERNAME_SC = "Username:";
    /**
     * PASSWORD_SC and PASSWORD_VERIFICATION_SC go with HINT_ENTER_PASSWORD and
     * HINT_VERIFY_PASSWORD further down. They also go with SETTINGS_WRONG_VERIFICATION, which
     * reports that the two entries differ.
     */
    public static final String PASSWORD_SC = "Password:";
    public static final String PASSWORD_VERIFICATION_SC = "Password verification:";
    public static final String REALM_SC = "Realm/Domain name:";
// CONTACTS SCREEN ===============================
    
// add new contact menu items
    public static final String MENU_ADD_CONTACT = "Add contact";
// contact actions menu items
    public static final String MENU_CONTACT_ACTIONS_SC = "Contact actions:";
    public static final String MENU_CONTACT_DETAILS = "Details";
    public static final String MENU_CONTACT_DELETE = "Delete";
    public static final String MENU_CONTACT_CHAT = "Chat";
    public static final String MENU_CONTACT_CALL = "Call";
    public static final String MENU_CONTACT_JOIN = "Join";
    /**
     * STARR and UNSTARR form a toggle pair. CONTACT_STARRED and CONTACT_UNSTARRED near the end
     * hold the matching confirmation messages.
     */
    public static final String MENU_CONTACT_STARR = "Starr";
    public static final String MENU_CONTACT_UNSTARR = "UnStarr";
    public static final String MENU_CONTACT_RENAME = "Rename";
    public static final String MENU_CONTACT_SEND_FILE = "Send file";
// conference related menu
    public static final String MENU_CONF_LEAVE = "Leave conference";
    public static final String MENU_CONF_CHANGE_NICK_AND_PASSWORD = "Change nick/password";
    public static final String MENU_CONF_PARTICIPANTS = "Show participants";
// add new contact related labels
    public static final String MENU_ADD_JABBER_CONFERENCE = "Add Jabber Conference";
    public static final String ADD_CONTACT_TYPE_SELECT_SC = "Select new contact type:";
    /**
     * Heading for the choice of the user's own account kind. The four ACCOUNT_TYPE_ values that
     * follow are its options. They are separate from the CONTACT_TYPE_ set even where the text
     * matches word for word.
     */
    public static final String ACCOUNT_TYPE_SC = "Your account type:";
    public static final String ACCOUNT_TYPE_BRIDANO = "Bridano";
    public static final String ACCOUNT_TYPE_NEW = "Register new at Bridano.COM";
    public static final String ACCOUNT_TYPE_GTALK = "Google Talk/Gmail";
    public static final String ACCOUNT_TYPE_JABBER = "Other Jabber";
    /**
     * Heading for the twelve CONTACT_TYPE_ options that follow. Several of them match ROSTER_NAMES
     * entries, but they are distinct fields, so translating one leaves the other as it was.
     */
    public static final String CONTACT_TYPE_SC = "Contact type:";
    public static final String CONTACT_TYPE_BRIDANO = "Bridano";
    public static final String CONTACT_TYPE_GTALK = "Google Talk";
    public static final String CONTACT_TYPE_JABBER = "Jabber";
    public static final String CONTACT_TYPE_YAHOO = "Yahoo!";
    public static final String CONTACT_TYPE_MSN = "MSN Messenger";
    public static final String CONTACT_TYPE_AIM = "AIM";
    public static final String CONTACT_TYPE_ICQ = "ICQ";
    public static final String CONTACT_TYPE_TALKSTER = "Talkster FWD";
    public static final String CONTACT_TYPE_GIZMO = "Gizmo5";
    public static final String CONTACT_TYPE_PHONE = "Telephone number";
    public static final String CONTACT_TYPE_SIP = "SIP soft-phone";
    public static final String CONTACT_TYPE_CONFERENCE = "Jabber Conference (MUC)";

// contact details screen labels
    public static final String SUBSCRIPTION_TYPE_SC = "Subscription type:";
    public static final String STATUS_TYPE_SC = "Status type:";
    public static final String STATUS_MESSAGE_SC = "Status message:";
// change Status screen
    public static final String JID_SC = "ID:";
    public static final String STATUS_SC = "Status:";
    public static final String FEATURES_SC = "Features:";
// MUC/conference related labels
    public static final String CONF_JABBER_ID_SC = "JID:";
    public static final String CONF_MUC_SC = "Conference room ID:";
    /**
     * Unlike its neighbours, this starts in lower case and ends with a space after the colon, so a
     * value can be appended directly without adding a separator.
     */
    public static final String CONF_STATUS_SC = "status: ";
    public static final String AFFILIATION_SC = "Affiliation:";
    public static final String ROLE_SC = "Role:";
    /**
     * The password is marked optional here, whereas ENTER_CONF_NICKNAME_SC carries no such mark.
     * ADD_CONF_WRONG_NICK further down likewise insists on a nick.
     */
    public static final String ENTER_CONF_PASSWORD_SC = "Room password (optional):";
    public static final String ENTER_CONF_NICKNAME_SC = "Choose your nick:";
    public static final String NICK_SC = "Nick:";
    public static final String PARTICIPANTS_SC = "Participants:";
    public static final String FULL_JID_SC = "Full JIDs:";
    public static final String PARTICIPANT_INFO_SC = "Participant info:";

    /**
     * Ends with neither a colon nor a space, so whatever is placed after it must supply its own
     * separator.
     */
    public static final String LIST_CONF_PARTICIPANTS_SC = "Participants of";

    /**
     * The CONF_HAS_ and CONF_IS_NOW fragments carry no leading or trailing spaces, except
     * CONF_HAS_JOINED_AS, which ends in one. Text joined around them must supply its own spacing.
     * A translation must still read correctly as a sentence fragment rather than a full sentence.
     */
    public static final String CONF_HAS_JOINED = "has joined";
    public static final String CONF_HAS_LEFT = "has left";
    public static final String CONF_HAS_JOINED_AS = "has joined as ";
    public static final String CONF_HAS_LEFT_NOT_MEMBER = "is not a member";
    public static final String CONF_HAS_BEEN_KICKED = "has been kicked";
    public static final String CONF_HAS_BEEN_BANNED = "has been banned";
    public static final String CONF_IS_NOW = "is now";
    /**
     * Labels for the actions offered on one conference participant. CONF_PARTICIPANT_INFO pairs
     * with PARTICIPANT_INFO_SC above, which heads the details it shows.
     */
    public static final String CONF_PARTICIPANT_TO = "Write to";
    public static final String CONF_PARTICIPANT_KICK = "Kick";
    public static final String CONF_PARTICIPANT_BAN = "Ban";
    public static final String CONF_PARTICIPANT_INFO = "Info";
    public static final String CONF_PARTICIPANT_PRIVATE = "Private chat";
    public static final String CONF_PARTICIPANT_GIVE_VOICE = "Give voice";
    public static final String CONF_PARTICIPANT_REVOKE_VOICE = "Revoke voice";
    public static final String CONF_PARTICIPANT_MODERATOR = "Set moderator";
        
// delete confirmation screen labels
    public static final String CONFIRM_DELETION = "Confirm deletion";
    public static final String SURE_TO_DELETE_CONTACT = "Confirm detetion of this contact?";
// add contact screen
    public static final String ADD_CONTACT_ADDRESS_SC = "New contact address:";
    public static final String ADD_CONTACT_NAME_SC = "New contact name (optional):";
    /**
     * Unlike the two-line messages elsewhere, this long message holds no \n, so any line breaking
     * is left to whatever displays it.
     */
    public static final String ADD_CONTACT_INVITATION_SENT = "Invitation has been sent to this contact, expect it to appear on your list soon as your friend accepts the invitation.";
// search screen
    public static final String NO_CONTACTS_FOUND = "No active contacts found!";
// import contacts screen
    public static final String CONTACTS_RECEIVED_SC = "Contacts received:";
    
// FILE TRANSFER SCREEN ===========================
    public static final String FT_TAKE_FROM_CAMERA = "Take from camera";
    /**
     * The To: and From: labels name the other party by direction of transfer. The status words
     * FT_SUCCESS, FT_FAILED and FT_CANCELLED are in upper case with no colon, and read as values
     * for FT_STATUS_SC.
     */
    public static final String FT_OUTGOING_FILE_TO_SC = "To:";
    public static final String FT_INCOMING_FILE_FROM_SC = "From:";
    /**
     * Same text as STATUS_SC but a separate field, so the file-transfer status label can be
     * translated apart from the presence one.
     */
    public static final String FT_STATUS_SC = "Status:";
    public static final String FT_SUCCESS = "COMPLETED";
    public static final String FT_FAILED = "FAILED";
    public static final String FT_CANCELLED = "CANCELLED";
    public static final String FT_CHOOSE_FILE = "Choose file";
    /**
     * FT_FILE_NAME_SC and FT_FILE_SC hold the same text but are two fields, so a translation must
     * supply both.
     */
    public static final String FT_FILE_NAME_SC = "File:";
    public static final String FT_FILE_SC = "File:";
    public static final String FT_FILE_DESC_SC = "Description:";
    public static final String FT_FILE_SIZE_SC = "Size:";
    public static final String FT_SENDING_FILE_SC = "Sending file:";

// VCARD EDITING SCREEN =============================
    public static final String VCARD_EDITING_SC = "vCard editing:";
    public static final String VCARD_AVATAR_SC = "Avatar:";
    public static final String VCARD_TAKE_PICTURE_FILE = "Take picture from file";
    public static final String VCARD_TAKE_PICTURE_CAMERA = "Take picture from camera";
    /**
     * Same text as VCARD_AVATAR_SC but a separate field. AVATAR_CANNOT_RESIZE_SC ends in a colon
     * so a reason can follow it.
     */
    public static final String AVATAR_SC = "Avatar:";
    public static final String AVATAR_CANNOT_RESIZE_SC = "Cannot resize picture:";
    public static final String CAMERA_CONFIRM_PICTURE = "Confirm this picture...";
    /**
     * A \n splits the two instructions, and the wording refers to physical controls. A translation
     * keeps the break and the meaning of each step.
     */
    public static final String CAMERA_PRESS_JOYSTICK_TO_TAKE_PICTURE = "Rotate your phone on 90 degrees\nclick Trackball to take picture";
    public static final String AVATAR_NOT_PROVIDED = "Avatar has not been loaded yet!";
    /**
     * The vCard field labels that follow each end in a colon, ready to precede the field's value.
     */
    public static final String VCARD_FULL_NAME_SC = "Full name:";
    public static final String VCARD_ORGNAME_SC = "Organization:";
    public static final String VCARD_BDAY_SC = "Birthday:";
    public static final String VCARD_NICKNAME_SC = "Nickname:";
    public static final String VCARD_URL_SC = "URL:";
    public static final String VCARD_TELEPHONE_SC = "Telephone:";
    public static final String VCARD_EMAIL_SC = "Email:";
    public static final String VCARD_TITLE_SC = "Title:";

// SETTINGS ====================================
    public static final String SETTINGS_MANAGER = "Settings Manager";
    public static final String COMPOSE_MESSAGE_HERE = "Compose message here";
    public static final String SAVE_AND_QUIT = "Save and quit";
    public static final String DONT_SAVE_AND_QUIT = "Don't save and quit";
    public static final String PROCEED_EDITING = "Proceed editing";
    /**
     * A question whose three answer labels, SAVE_AND_QUIT, DONT_SAVE_AND_QUIT and PROCEED_EDITING,
     * sit just above it. MENU_SAVE_AND_QUIT and MENU_DONT_SAVE_AND_QUIT below are shorter forms
     * that use an ampersand.
     */
    public static final String UNSAVED_SETTINGS_MESSAGE = "Your modified settings have not yet been saved. Save settings and quit ?";
    public static final String AUTOSTART_ON_BOOT = "Startup on phone boot";
    
// FLOATING MENU =============================
    public static final String MENU_SAVE_AND_QUIT = "Save & Quit";
    public static final String MENU_DONT_SAVE_AND_QUIT = "Don't save & Quit";
    /**
     * Same text as PHONE_DIALER further down. The menu entry and the screen title are kept as two
     * fields.
     */
    public static final String MENU_DIALER = "Phone dialer";
    public static final String MENU_CHATS = "Chats";
    public static final String MENU_SIP_ACCOUNTS = "SIP accounts";
    public static final String MENU_CHAT_LOAD_HISTORY = "Load history";
    public static final String MENU_CHAT_COMPOSE = "Compose message";
    /**
     * The wording separates erasing the stored history file from clearing only the open tab.
     * CONFIRM_DELETION_OF_HISTORY_FILE is the question for the first.
     */
    public static final String MENU_CHAT_CLEAR_HISTORY = "Clear history file";
    public static final String MENU_CHAT_CLEAR_TAB = "Clear this Tab";
    public static final String MENU_CHAT_CLOSE = "Close chat";
    public static final String MENU_COPY_LINE_TO_CLIPBOARD = "Copy to Clipboard";

// FEATURE SCREEN =============================
    public static final String MENU_FEATURE_CHANGE_STATUS = "Change status";
    public static final String MENU_FEATURE_SERVICE_DISCOVERY = "Service Discovery";
    public static final String MENU_FEATURE_SET_MY_VCARD_AVATAR = "Set my vCard/Avatar";

// BUTTONS ===================================
    public static final String BUTTON_ACCEPT = "Accept";
    public static final String BUTTON_ADD = "Add";
    public static final String BUTTON_CHANGE = "Change";
    public static final String BUTTON_CHOOSE = "Choose";
    public static final String BUTTON_DELETE = "Delete";
    public static final String BUTTON_DISMISS = "Dismiss";
    public static final String BUTTON_JOIN = "Join";
    public static final String BUTTON_LOAD = "Load";
    public static final String BUTTON_REJECT = "Reject";
    public static final String BUTTON_RENAME = "Rename";
    public static final String BUTTON_SAVE = "Save";
    public static final String BUTTON_SELECT = "Select";
    public static final String BUTTON_SEND = "Send";
    public static final String BUTTON_VIEW = "View";

// CALL TERMINATED SCREEN ===================
    public static final String CALL_TERMINATED_WITH_SC = "Call terminated with:";
    /**
     * The _SC form ends in a colon. This one has neither a colon nor a space, so any name appended
     * to it needs its own separator.
     */
    public static final String CALL_TERMINATED_WITH = "Call terminated with";
    public static final String DURATION_SC = "Duration:";

// SIP STUFF ================================

    public static final String ADDED_NEW_SIP_ACCOUNT = "New SIP account has been added.\nPlease complete your password and other settings!";
    public static final String MENU_ADD_SIP_ACCOUNT = "Add SIP account";
    public static final String PHONE_NUMBER_SC = "Your phone number:";
    /**
     * The SIP_ACCOUNTS_WRONG_ labels end in for:, so an account name can follow. The shorter
     * SIP_ACCOUNTS_WRONG_HOST and SIP_ACCOUNTS_WRONG_USERNAME further down have no colon.
     */
    public static final String SIP_ACCOUNTS_WRONG_HOST_SC = "Wrong SIP Proxy Host name for:";
    public static final String SIP_ACCOUNTS_WRONG_PORT_SC = "Wrong SIP Proxy Port number for:";
    public static final String SIP_ACCOUNTS_WRONG_TECHPREFIX_SC = "Wrong technical prefix for:";
    public static final String SIP_ACCOUNTS_WRONG_USERNAME_SC = "Wrong SIP username for:";
    public static final String SIP_ACCOUNTS_WRONG_PASSWORD_SC = "Wrong password for:";
    /**
     * The five account field labels pair in meaning with the five SIP_ACCOUNTS_WRONG_ messages
     * above: host, port, technical prefix, username and password.
     */
    public static final String SIP_HOST_SC = "SIP Proxy host name:";
    public static final String SIP_PORT_SC = "SIP Proxy port number:";
    public static final String SIP_USERNAME_SC = "SIP username:";
    public static final String SIP_PASSWORD_SC = "SIP password:";
    public static final String SIP_TECHPREFIX_SC = "Technical prefix:";
    public static final String SIP_REGISTER = "Register to SIP proxy";
    public static final String SIP_STATUS_SC = "Current registration status:";

    public static final String CONFIRM_DELETION_SIP_ACCOUNT_SC = "Confirm deletion of SIP account:";

    public static final String CHANGE_STATUS = "Choose your status";
    /**
     * Seven presence choices for CHANGE_STATUS, from Online to Ready for chat. Of these, only
     * STATUS_TYPE_DND ends in an exclamation mark.
     */
    public static final String STATUS_TYPE_ONLINE = "Online";
    public static final String STATUS_TYPE_AWAY = "Away";
    public static final String STATUS_TYPE_XA = "Extended away";
    public static final String STATUS_TYPE_DND = "Do not disturb!";
    public static final String STATUS_TYPE_INVISIBLE = "Invisible";
    public static final String STATUS_TYPE_OFFLINE = "Offline";
    public static final String STATUS_TYPE_CHAT = "Ready for chat";
    /**
     * Holds a label only. The range and meaning of the priority number are settled wherever the
     * value is read.
     */
    public static final String PRESENCE_PRIORITY_SC = "Presence priority:";
    public static final String STATUS_HINT = "Enter status message here";
    public static final String AUTOAWAY_STATUS_HINT = "Enter away message here";
    public static final String AUTOAWAY_STATUS_SC = "Autoaway status message:";
    /**
     * This hint gives the unit for AUTOAWAY_INTERVAL_SC. HINT_KEEPALIVE further down holds the
     * same word for KEEPALIVE_INTERVAL_SC, as a separate field.
     */
    public static final String AUTOAWAY_INTERVAL_HINT = "Seconds";
    public static final String AUTOAWAY_INTERVAL_SC = "Autoaway after:";

    /**
     * Same text as CONF_IS_NOW but a separate field, so the two contexts can be translated
     * differently.
     */
    public static final String STARRED_IS_NOW = "is now";

    public static final String AUDIO_VOLUME_CHANGED_SC = "Audio volume:";
    public static final String DOWNLOAD_PATH_SC = "Store downloads to:";
    public static final String HISTORY_PATH_SC = "Store chat history files to:";
    /**
     * HISTORY_KEEP_SC and HISTORY_PRELOAD_SC both ask for counts of lines. HINT_LINES and
     * HISTORY_LOAD_LINES further down use the same unit.
     */
    public static final String HISTORY_KEEP_SC = "History lines to keep in file:";
    public static final String HISTORY_PRELOAD_SC = "History lines to preload in chat:";
    
    
    public static final String NOTIFICATION_FILE_SC = "Notification tone:";
    public static final String RINGTONE_FILE_SC = "Ring tone:";

    /**
     * HIDDEN_SC and AVAILABLE_SC end with a colon and a space, so a value can be appended without
     * adding a separator.
     */
    public static final String HIDDEN_SC  = "Hidden: ";
    public static final String AVAILABLE_SC = "Available: ";
    public static final String CONTACT_STARRED = "Contact has been Starred! You will receive notifications about contact's presence updates.";
    public static final String CONTACT_UNSTARRED = "Contact has been UnStarred!";
    
    /**
     * The leading ellipsis and space let a name placed before this text read as one phrase.
     */
    public static final String IS_TYPING = "... is typing";

    /**
     * In the call-state labels below, the accepted pair and the established pair each hold
     * identical text for both directions. They remain four fields, so the incoming and outgoing
     * wording can differ in a translation.
     */
    public static final String INCOMING_CALL_FROM_SC = "Incoming call from:";
    public static final String OUTGOING_CALL_TO_SC = "Calling to:";
    public static final String OUTGOING_CALL_ACCEPTED_SC = "Establishing connection to:";
    public static final String INCOMING_CALL_ACCEPTED_SC = "Establishing connection to:";
    public static final String INCOMING_CALL_ESTABLISHED_SC = "Talking to:";
    public static final String OUTGOING_CALL_ESTABLISHED_SC = "Talking to:";
    /**
     * Same wording as MENU_CONTACT_DELETE would give with its noun added, but a separate field.
     * ACTIVE_CHATS and CONTACTS below likewise parallel MENU_CHATS and MENU_CONTACTS.
     */
    public static final String MENU_DELETE_CONTACT = "Delete contact";
    public static final String FS_BROWSER = "File System Browser";
    public static final String FS_YOUR_ACTION = "Your action on file:";
    public static final String PHONE_DIALER = "Phone dialer";
    public static final String ACTIVE_CHATS = "Active Chats";
    public static final String CONTACTS = "Contacts";
    public static final String CLICK_TO_HANGUP = "Click here to HANGUP";

    /**
     * Ends in a colon and a space, so a problem description can be appended directly.
     */
    public static final String STARTUP_PROBLEM_SC = "Problem occurred while initializing: ";
    
    public static final String ADD_NEW_CONTACT = "Adding new contact";
    /**
     * Labels for the user's own network accounts. Each _ID_SC has a matching _PASSWORD_SC four
     * lines down. The _TRANSPORT_ and _ENABLE texts below cover the same four networks in the same
     * order.
     */
    public static final String YAHOO_ID_SC = "Your Yahoo! screenname:";
    public static final String MSN_ID_SC = "Your MSN ID:";
    public static final String AIM_ID_SC = "Your AIM screenname:";
    public static final String ICQ_ID_SC = "Your ICQ UIN:";
    public static final String YAHOO_PASSWORD_SC = "Your Yahoo! password:";
    public static final String MSN_PASSWORD_SC = "Your MSN password:";
    public static final String AIM_PASSWORD_SC = "Your AIM password:";
    public static final String ICQ_PASSWORD_SC = "Your ICQ password:";
    /**
     * Each network has a connected and a disconnected message, in the same order as the ID labels
     * above.
     */
    public static final String YAHOO_TRANSPORT_CONNECTED = "Yahoo! Messenger connected!";
    public static final String YAHOO_TRANSPORT_DISCONNECTED = "Yahoo! Messenger disconnected!";
    public static final String MSN_TRANSPORT_CONNECTED = "MSN/Live Messenger connected!";
    public static final String MSN_TRANSPORT_DISCONNECTED = "MSN/Live Messenger disconnected!";
    public static final String AIM_TRANSPORT_CONNECTED = "AOL Instant Messenger connected!";
    public static final String AIM_TRANSPORT_DISCONNECTED = "AOL Instant Messenger disconnected!";
    public static final String ICQ_TRANSPORT_CONNECTED = "ICQ connected!";
    public static final String ICQ_TRANSPORT_DISCONNECTED = "ICQ disconnected!";
    public static final String ENTER_NEW_NAME_SC = "New name for this contact:";
    public static final String SIP_ACCOUNTS = "SIP accounts";
    public static final String CONFIRM_DELETION_OF_HISTORY_FILE = "Confirm deletion of history file for this contact?";
    public static final String COUNTRY_UNKNOWN = "Country unknown!";
    /**
     * Short, labelled and question forms of one notice. INCOMING_INVITATION_FROM_SC ends in a
     * colon so the sender can follow it.
     */
    public static final String INCOMING_INVITATION_SHORT = "Incoming invitation";
    public static final String INCOMING_INVITATION_FROM_SC = "Incoming invitation from:";
    public static final String INCOMING_INVITATION = "Would you like to accept invitation from this user?";
    public static final String ADD_NEW_SIP = "Adding new SIP account";
    public static final String SIP_ENABLED = "Account enabled";
    public static final String YAHOO_ENABLE = "Enable Yahoo! Messenger";
    public static final String MSN_ENABLE = "Enable MSN/Live Messenger";
    public static final String AIM_ENABLE = "Enable AOL Instant Messenger";
    public static final String ICQ_ENABLE = "Enable ICQ";
    /**
     * Names XMPPService as a single word, as RESTARTING_XMPP_SERVICE and
     * SETTINGS_SAVED_AND_WILL_RESTART also do. A translation keeps that word as it is.
     */
    public static final String WAITING_FOR_XMPP_SERVICE = "Waiting for XMPPService to establish XMPP connection...";
    public static final String RESTARTING_XMPP_SERVICE = "Restarting XMPPService...";
    /**
     * Both labels mark their fields as optional. SSL_PORT_MESSAGE below asks for a valid port when
     * SSL is enforced.
     */
    public static final String SERVER_OPTIONAL_SC = "XMPP Server (optional):";
    public static final String PORT_OPTIONAL_SC = "Port number (optional):";
    public static final String KEEPALIVE_INTERVAL_SC = "Keepalive interval:";
    public static final String ENFORCE_USING_SSL = "Enforce using SSL";
    /**
     * Names two port numbers inside the text, so a translation keeps the digits exactly.
     */
    public static final String SSL_PORT_MESSAGE = "Make sure you set valid Port number for your XMPP server. Common SSL ports are: 5223 or 443";
    public static final String HINT_ENTER_PASSWORD = "Enter your password";
    public static final String HINT_VERIFY_PASSWORD = "Verify your password";
    public static final String HINT_ENTER_SERVER = "Enter XMPP server address";
    public static final String HINT_KEEPALIVE = "Seconds";
    public static final String SETTINGS_NOT_COMPLETE = "Your account settings are not complete!";

    /**
     * FROM_ME_SC and SAYS_SC both end in a colon. SAYS_SC starts in lower case, so it reads after
     * a sender name.
     */
    public static final String FROM_ME_SC = "From me:";
    public static final String SAYS_SC = "says:";
    
    /**
     * Sample contact name offered as hint text only, in the same way as the other _HINT values.
     */
    public static final String ADD_CONTACT_NAME_HINT = "My Best friend John Smith";
    /**
     * Each SETTINGS_WRONG_ message matches a login label above (username, password, verification
     * and realm), plus the phone number asked for by PHONE_NUMBER_SC.
     */
    public static final String SETTINGS_WRONG_USERNAME = "Username is wrongly defined!";
    public static final String SETTINGS_WRONG_PASSWORD = "Password is wrongly defined!";
    public static final String SETTINGS_WRONG_VERIFICATION = "Password verification does not match!";
    public static final String SETTINGS_WRONG_REALM = "Realm/Domain is wrongly defined!";
    /**
     * The \n separates the error from the instruction to enter the number in international form.
     */
    public static final String SETTINGS_WRONG_PHONE_NUMBER = "You entered wrong phone number!\nPlease provide your mobile phone number in international format!";
    public static final String SETTINGS_SAVED = "Settings have been saved!";
    /**
     * The \n puts the restart notice on its own line, unlike SETTINGS_SAVED just above, which
     * stays on one line.
     */
    public static final String SETTINGS_SAVED_AND_WILL_RESTART = "Settings have been saved.\nXMPPService will be restarted!";
    public static final String CONNECTION_IS_NOT_READY_CANNOT_SAVE_SETTINGS = "Cannot save settings, connection is not ready!";
    public static final String NEW_STREAM_STARTED = "New XMPP stream created!";
    public static final String CONNECTION_LOST = "Lost connection to XMPP Server!";
    public static final String CANNOT_CONNECT_TO_XMPP = "Failed to establish connection to XMPP server, please check your settings!";
    public static final String AUTHORIZATION_FAILED = "Authorization failed, please check your Username and Password!";
    public static final String HISTORY_LOAD_LINES = "How many lines of history to load ?";
    /**
     * Ends in a space so the build number can be appended directly.
     */
    public static final String ABOUT_BUILD = "Build number: ";
    /**
     * Holds notice text rather than interface wording. Its \n splits it over two lines.
     */
    public static final String ABOUT_COPYRIGHT = "2007-2009 (C) Example Software, Inc.\nAll rights reserved.";
    /**
     * Holds a web address rather than prose, so a translation leaves it unchanged.
     */
    public static final String ABOUT_FORUM = "https://www.forum.example/forum";
    public static final String HINT_LINES = "Lines";

    /**
     * Three tab captions paired by index with SETTINGS_TAB_ICONS. Adding a tab means adding an
     * entry to both arrays at the same position.
     */
    public static final String[]  SETTINGS_TAB_NAMES = new String[] {
        "General settings",
        "IM networks",
        "Other settings"
    };
    /**
     * All three entries hold the same key none, matched by index to the three tab names.
     */
    public static final String[]  SETTINGS_TAB_ICONS = new String[] {
        "none",
        "none",
        "none"
    };

    public static final String ADD_NEW_CONFERENCE = "Adding new Jabber Conference (MUC)";
    public static final String ADD_CONF_MUC_SC = "Conference room ID:";
    /**
     * An example in room@server form, the shape that ADD_CONF_WRONG_MUC asks for: a room name and
     * a conference server address.
     */
    public static final String ADD_CONF_MUC_HINT = "chat@conference.jabber.org";
    public static final String ADD_CONF_NICK_SC = "Nick:";
    public static final String ADD_CONF_NICK_HINT = "John";
    public static final String ADD_CONF_PASSWORD_SC = "Password (optional):";
    public static final String ADD_CONF_PASSWORD_HINT = "";
    /**
     * Of the three conference entry fields, only the nick is required, matching the optional marks
     * on the password labels.
     */
    public static final String ADD_CONF_WRONG_NICK = "Nick name must be provided!";
    public static final String ADD_CONF_SUCCESS = "Conference has been added.";

    public static final String ADD_CONF_SELECT_SC = "Select conference room ID:";
    public static final String ADD_CONF_LIST_PREDEFINED = "List of predefined rooms";

    public static final String REQUESTING_SIP_SETTINGS = "Requesting current SIP settings...";
    /**
     * Short forms without the for: suffix used by SIP_ACCOUNTS_WRONG_HOST_SC and
     * SIP_ACCOUNTS_WRONG_USERNAME_SC.
     */
    public static final String SIP_ACCOUNTS_WRONG_HOST = "Wrong SIP Proxy host";
    public static final String SIP_ACCOUNTS_WRONG_USERNAME = "Wrong SIP username";
    public static final String SIP_ACCOUNTS_ALREADY_EXISTS = "Account already exists!";
    public static final String NO_MORE_SIP_ACCOUNTS = "No more SIP accounts!";
    public static final String SIP_ACCOUNT_DELETED = "SIP account has been deleted!";

    public static final String ADD_CONF_WRONG_MUC = "Wrong jabber conference ID. Please make sure ID contains room name and valid conference server address!";
    public static final String REASON_SC = "Reason:";
    /**
     * Quotes the word reason, which keeps it apart from the plain REASON_SC label above.
     */
    public static final String SIP_REASON_SC = "Last 'reason' code:";
    /**
     * Eleven address labels, one per contact type except conference. Each has a _HINT partner
     * below, in the same order.
     */
    public static final String ADD_CONTACT_BRIDANO_ID_SC = "Bridano ID:";
    public static final String ADD_CONTACT_GTALK_ID_SC = "Gmail ID:";
    public static final String ADD_CONTACT_YAHOO_ID_SC = "Yahoo! screen name:";
    public static final String ADD_CONTACT_MSN_ID_SC = "MSN/Live Messenger ID:";
    public static final String ADD_CONTACT_AIM_ID_SC = "AIM screen name:";
    public static final String ADD_CONTACT_ICQ_ID_SC = "ICQ UIN:";
    public static final String ADD_CONTACT_PHONE_ID_SC = "Phone number:";
    public static final String ADD_CONTACT_JABBER_ID_SC = "Jabber ID:";
    public static final String ADD_CONTACT_TALKSTER_ID_SC = "Mobile phone number:";
    public static final String ADD_CONTACT_GIZMO_ID_SC = "Gizmo5 ID:";
    public static final String ADD_CONTACT_SIP_ID_SC = "SIP URI:";

    public static final String ADD_CONTACT_BRIDANO_ID_HINT = "john.smith";
    public static final String ADD_CONTACT_GTALK_ID_HINT = "john.smith@gmail.com";
    public static final String ADD_CONTACT_YAHOO_ID_HINT = "john.smith";
    public static final String ADD_CONTACT_MSN_ID_HINT = "john.smith@hotmail.com";
    public static final String ADD_CONTACT_AIM_ID_HINT = "john.smith";
    public static final String ADD_CONTACT_ICQ_ID_HINT = "123456789";
    /**
     * The phone hints use the international form with a leading plus, the form
     * SETTINGS_WRONG_PHONE_NUMBER asks for.
     */
    public static final String ADD_CONTACT_PHONE_ID_HINT = "+1-234-567890";
    public static final String ADD_CONTACT_JABBER_ID_HINT = "john.smith@jabber.org";
    public static final String ADD_CONTACT_TALKSTER_ID_HINT = "+1-234-567890";
    public static final String ADD_CONTACT_GIZMO_ID_HINT = "john.smith";
    public static final String ADD_CONTACT_SIP_ID_HINT = "extension@sip.domain.com";
    /**
     * Describes the user@domain form that ADD_CONTACT_ADDRESS_HINT on the next line shows as an
     * example.
     */
    public static final String ADD_CONTACT_WRONG_ADDRESS = "The address you provided is incorrect, it should represent a fully qualified user name and domain name, like any e-mail address.";
    public static final String ADD_CONTACT_ADDRESS_HINT = "john.smith@gmail.com";
    /**
     * The four labels that follow read as on/off settings. HIDE_OFFLINE_CONTACTS parallels the
     * MENU_SHOW_HIDE_OFFLINE menu toggle.
     */
    public static final String ENABLE_CHAT_BUBBLES = "Enable chat bubbles";
    public static final String ENABLE_AUDIO_NOTIFICATIONS = "Enable audio notifications";
    public static final String ENABLE_VIBRO_NOTIFICATIONS = "Enable vibro notifications";
    public static final String HIDE_OFFLINE_CONTACTS = "Hide offline contacts";
    
    /**
     * The two subscription notices mirror each other: one covers the user revoking a subscription,
     * the other covers the contact doing so.
     */
    public static final String REMOTE_SUBSCRIPTION_REVOKED = "You have revoked subscription for this contact, they will not receive your presence anymore!";
    public static final String REMOTE_REMOVED_SUBSCRIPTION = "Contact has revoked your subscription, you will not receive their presence anymore!";
}
