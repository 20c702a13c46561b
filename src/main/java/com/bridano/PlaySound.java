/*
 * Plays sound resources through the single MediaPlayer held in mp, releasing any previous player
 * before making a new one, so only one sound plays at a time. The message and ring resources can
 * be replaced by a file path stored in the shared preferences; if that file cannot be prepared,
 * the bundled resource is used. Volume steps are saved back to the same preferences and shown in a
 * toast.
 */
package com.bridano;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.Toast;

//==================================================================================================
//==================================================================================================
public class PlaySound {
	// Context
	private Context  activity;

	// Player
	private MediaPlayer mp = null;

	// Options
	public float volume  = 0.5f;
	/**
	 * When false, Play returns at once and leaves the current player untouched.
	 */
	public boolean enabled = true;
	public boolean vibrate = true;
	
	// Vibrator
	public Vibrator vibrator;
	public AudioManager mgr;
	
	//----------------------------------------------------------------------------------------------
	public PlaySound(Context Act) {
		activity = Act;

		// Initialize vibrator
		vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	//----------------------------------------------------------------------------------------------
	public void Play(int ResID, boolean Repeat) {
		// -1 means no sound.
		if(!enabled || ResID == -1) return;
		// The old player is stopped and released here, but it stays in mp until it is replaced
		// below.
		if(mp != null) { mp.stop(); mp.release(); }
		if(ResID == R.raw.message) {
			// Check if custom file was specified
			SharedPreferences prefs = activity.getSharedPreferences(Preferences.PREF_FILE_NAME, Context.MODE_PRIVATE);
			String notification_file = prefs.getString("NotificationFile", "");
			// A stored path of one character or less counts as unset.
			if(notification_file.length() > 1) {
				// Use custom notification file
				mp = new MediaPlayer();
				try {
					mp.setDataSource(notification_file);
					// prepare() is synchronous, so the file is ready before start() below; if
					// setDataSource or prepare throws, this player is released and the bundled
					// resource is used.
					mp.prepare();
				} catch(Throwable ex) { mp.release(); mp = MediaPlayer.create(activity, ResID); } // unreadable: the standard file
			} else
				// Use standard notification file
				mp = MediaPlayer.create(activity, ResID);
		} else
		if(ResID == R.raw.ring) {
			// Check if custom file was specified
			SharedPreferences prefs = activity.getSharedPreferences(Preferences.PREF_FILE_NAME, Context.MODE_PRIVATE);
			String ringtone_file = prefs.getString("RingtoneFile", "");
			if(ringtone_file.length() > 1) {
				// Use custom ringtone file
				mp = new MediaPlayer();
				try {
					mp.setDataSource(ringtone_file);
					mp.prepare();
				} catch(Throwable ex) { mp.release(); mp = MediaPlayer.create(activity, ResID); } // unreadable: the standard file
			} else
				// Use standard ringtone file
				mp = MediaPlayer.create(activity, ResID);
		} else
			mp = MediaPlayer.create(activity, ResID);
		// With Repeat set to true, the sound loops until Stop is called.
		mp.setLooping(Repeat);
		mp.setVolume(volume, volume);
		mp.start();
	}

	//----------------------------------------------------------------------------------------------
	public void Play(int ResID) {
		Play(ResID, false);
	}

	//----------------------------------------------------------------------------------------------
	public void Stop(int ResID) {
		// Releases whatever is playing, whatever ResID is passed, and clears mp so the next Play
		// starts fresh.
		if(mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}

	//----------------------------------------------------------------------------------------------
	public int adjustVolumeHigher() {
		volume += 0.15f;
		// The volume is clamped at 1.0, so a step from 0.95 gives 1.0 and a return of 100.
		if(volume > 1) volume = 1.0f;
		saveVolume();
		return (int)(volume * 100);
	}

	//----------------------------------------------------------------------------------------------
	public int adjustVolumeLower() {
		volume -= 0.15f;
		// The volume is clamped at 0, which returns 0.
		if(volume < 0) volume = 0.0f;
		saveVolume();
		return (int)(volume * 100);
	}
	
	//----------------------------------------------------------------------------------------------
	public void saveVolume() {
		SharedPreferences prefs = activity.getSharedPreferences(Preferences.PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs_editor = prefs.edit();
		prefs_editor.putFloat("NotificationVolume", volume);
		prefs_editor.commit();
		
    // The toast rounds the percentage while the adjust methods truncate it with an int cast, so
    // the two figures can differ by one.
    Toast toast = Toast.makeText(activity, "Audio volume: " + Math.round(volume * 100) + "%", Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.TOP, 0, 0);
    toast.show();
	}
}
