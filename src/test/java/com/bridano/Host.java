package com.bridano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

// The host's part, as Android does it: the launcher starts the activity, a service started with startService
// is created and started (and destroyed when stopped), and the main looper runs while the app waits on its sockets.
public class Host
{
	/**
	 * One controller per service class, as Android keeps one instance of a running service.
	 */
	static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Increases with every start command, like the start ids Android hands out.
	 */
	static int start_id = 0;
	static final List<ActivityController<Bridano>> activities = new ArrayList<>();

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	// the account in the SharedPreferences "Bridano", as Settings saves it
	public static void saveAccount(int Type, String Username, String Password)
	{
		// commit writes at once, so the app sees the account when it launches.
		prefs().edit()
			.putInt("AccountType", Type).putString("Username", Username).putString("Realm", "localhost")
			.putString("Password", Password).putString("Host", "127.0.0.1").putString("Port", "5222")
			.putString("PhoneNumber", "+14155550100").commit();
	}

	public static SharedPreferences prefs()
	{
		return app().getSharedPreferences(Bridano.PREF_FILE_NAME, 0);
	}

	public static Bridano launch()
	{
		// the speaker: Robolectric's MediaPlayer plays any sound as 200 ms of media
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), Bridano.class);
		ActivityController<Bridano> activity = Robolectric.buildActivity(Bridano.class, launcher);
		activities.add(activity);
		// setup takes the activity through create, start and resume, as a launch would.
		return activity.setup().get();
	}

	public static ActivityController<Bridano> activity()
	{
		// The most recently launched activity; throws if none was launched.
		return activities.get(activities.size() - 1);
	}

	public static XMPPService service()
	{
		ServiceController<? extends Service> service = services.get(XMPPService.class.getName());
		// Null while the service is not running.
		return service == null ? null : (XMPPService) service.get();
	}

	// the service's XMPP session is up as User
	public static boolean online(String User)
	{
		XMPPService s = service();
		// The "@" keeps "al" from matching "alice@...".
		return s != null && s.xmpp.state == XMPPConnection.ROSTER_LOADED && s.xmpp.my_full_jid.startsWith(User + "@");
	}

	// runs the app in real time until Done holds; false after TimeoutMillis
	public static boolean runUntil(BooleanSupplier Done, long TimeoutMillis)
	{
		// Each round first starts and stops pending services, then runs the main looper 20 ms,
		// then checks Done.
		long end = System.currentTimeMillis() + TimeoutMillis;
		while (true) {
			startAndStopServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (Done.getAsBoolean())
				return true;
			// Done is checked before the deadline, so a condition that turns true in the last
			// round still counts.
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
	}

	public static void run(long Millis)
	{
		// Done never holds, so this runs the app for Millis.
		runUntil(() -> false, Millis);
	}

	// what the contacts screen lists: tab, name, icon and status of each row, then each tab's summary bar
	public static List<String> contacts(Bridano App)
	{
		List<String> rows = new ArrayList<>();
		// No tabs yields an empty list; a tab's rows end at its first null item.
		for (int i = 0; App.rosterModelViews != null && i < App.rosterModelViews.length; i++) {
			RosterDataListAdapter tab = App.rosterModelViews[i];
			for (int k = 0; tab != null && tab.getItem(k) != null; k++) {
				// getItem(k) gives the row's key and getItem(key) the item itself.
				RosterItem item = tab.getItem((String) tab.getItem(k));
				rows.add(Language.ROSTER_NAMES[i] + ": " + item.GetDisplay() + " [" + item.GetIcon() + "] " + item.presence_status);
			}
			// The summary row appears only for a tab with shown or hidden items.
			if (tab != null && tab._indexes_size + tab._hidden > 0)
				rows.add(Language.ROSTER_NAMES[i] + ": Available: " + tab._indexes_size + ", Hidden: " + tab._hidden);
		}
		return rows;
	}

	@SuppressWarnings("unchecked")
	static void startAndStopServices()
	{
		Intent intent;
		// Stops are handled before starts, so a stop followed by a start in one round creates a
		// fresh instance.
		while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null)
				service.destroy();
		}
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			// Only the first start creates the service; later starts just deliver a new start
			// command.
			if (service == null) {
				try {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++start_id);
		}
	}

	// what the system does when the test ends: the activities and the services go
	public static void shutdown()
	{
		// Activities close before the services are destroyed, as when the process ends.
		for (ActivityController<Bridano> activity : activities)
			activity.close();
		activities.clear();
		for (ServiceController<? extends Service> service : services.values())
			service.destroy();
		services.clear();
		// and the process with them: the next launch starts afresh
		Device.netcon = null;
		Roster._data.clear();
		Bridano.ROSTER_LOADED = false;

	}
}
