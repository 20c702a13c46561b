/*
 * Stores device details in static fields each time Reload gets an activity: screen size, display
 * metrics and the app's version name. It also creates and starts one network connection the first
 * time, so later reloads only refresh the screen values.
 */
package com.bridano;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.telnobex.ZConnection;

public class Device
{
	public static WindowManager window = null;
	public static Display display = null;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static Activity activity = null;
	public static ZConnection netcon = null;
	public static DisplayMetrics metrics = null;
	public static String VERSION = "";

	public void Reload(Activity act)
	{
		activity = act;

		window = activity.getWindowManager();
		display = window.getDefaultDisplay();

		SCREEN_WIDTH = display.getWidth();
		SCREEN_HEIGHT = display.getHeight();

		metrics = new DisplayMetrics();
	    display.getMetrics(metrics);

		VERSION = GetVersion(activity);

		// netcon is static and set only here, so repeated Reload calls keep the first connection.
		if(netcon == null)
		{
			netcon = new ZConnection(activity, true);
			netcon.Start(0);
		}
	}

	public static String GetVersion(Context c)
	{
		String s = "version.unknown";

		try
		{
		// Any failure in the lookup is swallowed and "version.unknown" is returned.
		PackageInfo pinfo = c.getPackageManager().getPackageInfo("com.bridano", 0);
		s = pinfo.versionName;
		}catch(Throwable e){}

		return s;

	}

}
