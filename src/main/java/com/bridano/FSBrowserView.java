/*
 * Shows a file system browser made of a title bar, a path line and a list of the current
 * directory's entries, all rebuilt by setPath on every navigation. Tapping a folder or the ".."
 * row calls setPath again. Tapping a file opens a dialog: Select passes the path to the callback,
 * with the file bytes when load is true, and View hands the file to another app through an
 * ACTION_VIEW intent. Icons and MIME types are picked by plain substring tests on the name.
 */
package com.bridano;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Vector;

//==================================================================================================
//==================================================================================================
public class FSBrowserView extends LinearLayout {
	/**
	 * The constructor reads this once, so changing it only affects browsers built afterwards.
	 */
	public static String   DEFAULT_PATH = "/sdcard";

	public Bridano      activity;
	/**
	 * When true, Select reads the whole chosen file into a byte array before the callback runs;
	 * when false the callback gets null data.
	 */
	public boolean        load;
	public FSBrowserCallback callback;

	public TitleBar       title;
	public TextView       tv_path;
	
	//----------------------------------------------------------------------------------------------
	public static String GetIconNameByFile(String f) {
	  // Matches an extension anywhere after the first character, so "a.png.bak" gives "image"
	  // while a name starting with ".png" gives "file"; anything unmatched also gives "file".
	  if(
	    f.indexOf(".png") > 0 ||
	    f.indexOf(".jpg") > 0 ||
	    f.indexOf(".jpeg") > 0 ||
	    f.indexOf(".gif") > 0) return "image";
	  else
	  if(
	    f.indexOf(".3gp") > 0 ||
	    f.indexOf(".mp4") > 0 ||
	    f.indexOf(".avi") > 0) return "video";
	  else
	  if(
	    f.indexOf(".mp3") > 0 ||
	    f.indexOf(".mid") > 0 ||
	    f.indexOf(".wav") > 0 ||
	    f.indexOf(".aac") > 0) return "audio";
	  else
	  if(
	    f.indexOf(".txt") > 0 ||
	    f.indexOf(".htm") > 0) return "file";
	  else return "file";
	}

	//----------------------------------------------------------------------------------------------
	public FSBrowserView(Bridano Act, boolean LoadDataFromFile, FSBrowserCallback Callback) {
		super(Act);
		activity = Act;
		load     = LoadDataFromFile;
		callback = Callback;
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// Create child views
		title = new TitleBar(activity, "Bridano "+Device.VERSION+" -- File System Browser", -1, 32, "titlebar_bg_white", "bridano24", null);
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		title.show();

		tv_path = new TextView(activity);
	  // The text is set to 80% of its current size, in pixels, so the factor applies to the
	  // already scaled value from getTextSize.
	  tv_path.setBackgroundResource(R.drawable.chat_bubble_grey);
	  tv_path.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float)(tv_path.getTextSize() * 0.8));
				
		// Show file browser
		setPath(DEFAULT_PATH);
	}

  //............................................................................................
	public void refresh() {
		// Only the title bar is refreshed; the list changes only through setPath.
		title.refresh();
	}

  //----------------------------------------------------------------------------------------------
  public void setPath(String Path) {
  	// Show the requested path
  	tv_path.setText(Path);
  	
  	// Form ListView
  	ListView lv = getList(Path);
  	
  	// Show composed View
  	removeAllViews();
  	// The title and path views are reused on every call, so removeAllViews must come first or
  	// addView would throw for children that already have a parent.
  	addView(title);
  	addView(tv_path);
  	// A new ListView is built for each path, so the scroll position is not kept between
  	// directories.
  	addView(lv);
  }
  
  //----------------------------------------------------------------------------------------------
  public ListView getList(final String Path) {
		// Each map is one row; the keys id, icon and label are bound in that order to R.id.id,
		// R.id.icon and R.id.label by the adapter below.
		Vector<HashMap<String, Object>> list;
	  HashMap<String, Object>         map;

	  // Show one level up path if this path is not root one
		list = new Vector<HashMap<String, Object>>();
		// Every path except "/" and "" gets a ".." row first; from "/sdcard" it leads to "/",
		// which has no such row.
		if(!Path.equals("/") && !Path.equals("")) {
			map = new HashMap<String, Object>();
			map.put("id",    "..");
			map.put("icon",  android.R.drawable.ic_menu_revert);
			map.put("label", "..");
			list.add(map);
		}
		final File file = new File(Path);
	  // If Path is a file or does not exist, the list holds only the ".." row, if any.
	  if(file.isDirectory()) {
	  	String[] dir = file.list();
	  	// list() returns null on an I/O error or denied access, which is treated here as an empty
	  	// directory.
	  	if(dir == null) dir = new String[0];
	  	for(int i = 0; i < dir.length; i++) {
	    	final File subfile = new File(Path+"/"+dir[i]);
	    	map = new HashMap<String, Object>();
	    	map.put("id", dir[i]);
	    	// Folders are tested first, so a folder named "x.png" still gets the folder icon.
	    	// Image names match with > -1, so ".png" at index 0 counts here, while the later
	    	// groups need > 0.
	    	if(subfile.isDirectory())
			    map.put("icon", R.drawable.folder);
	    	else
	    	if(
	    		dir[i].indexOf(".png") > -1 ||
	    		dir[i].indexOf(".jpg") > -1 ||
	    		dir[i].indexOf(".jpeg") > -1 ||
	    		dir[i].indexOf(".gif") > -1)
			    map.put("icon", R.drawable.image);
	    	else
		    if(
		    	dir[i].indexOf(".3gp") > 0 ||
	  	    dir[i].indexOf(".mp4") > 0 ||
	    		dir[i].indexOf(".avi") > 0)
			    map.put("icon", R.drawable.video);
		    else
		    if(
		    	dir[i].indexOf(".mp3") > 0 ||
		    	dir[i].indexOf(".mid") > 0 ||
		    	dir[i].indexOf(".wav") > 0 ||
		    	dir[i].indexOf(".aac") > 0)
			    map.put("icon", R.drawable.audio);
		    else
			    map.put("icon", R.drawable.file);
	    	// The label repeats the id, and the click handler reads the id text back to build the
	    	// next path.
	    	map.put("label", dir[i]);
			  list.add(map);
	  	}
	  }
	
		String[] from = new String[] { "id", "icon", "label" };
	  SimpleAdapter adapter = new SimpleAdapter(activity, list, R.layout.list_row, from, new int[] { R.id.id, R.id.icon, R.id.label });
		
	  // Show directory entries in list
	  final ListView lv = new ListView(activity);
	  lv.setAdapter(adapter);
	  lv.setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, final View view, int position, long id) {
      		// The action depends on the row's id text, not on its position in the list.
      		final String f = ((TextView) view.findViewById(R.id.id)).getText().toString();
      		// file is the directory this list was built for, captured as final, so getParent()
      		// gives the level above it.
      		if(f.equals("..")) {
      			// Show parent path
      			setPath(file.getParent());
      		} else {
      			// Check if there is folder
    		  	final String new_path = Path+"/"+f;
		      	final File subfile = new File(new_path);
				    // The type is tested again at click time, so an entry that changed after
				    // listing is handled as what it is now.
				    if(subfile.isDirectory()) {
				    	// Show folder
				    	setPath(new_path);
				    } else {
				    	// Show options for this file
				    	AlertDialog alert = (new AlertDialog.Builder(activity))
				    	  .setIcon(android.R.drawable.ic_dialog_alert)
				    	  .setTitle("Your action on file:")
				    	  .setMessage(new_path)
				    	  .setPositiveButton("Select", 
				    	    new DialogInterface.OnClickListener() {
				    	      public void onClick(DialogInterface dialog, int whichButton) {
				    	      	byte[] data = null;
				    	      	
				    	      	// Load file contents if required
				    	      	if(load) {
				    	      		// Any exception while opening or reading is swallowed, so the
				    	      		// callback still runs, possibly with null data.
				    	      		try (FileInputStream io = new FileInputStream(subfile)) {
					  	            data = new byte[io.available()];
				      	        	io.read(data, 0, data.length);
				    	      		} catch(Throwable ex) {
				    	      		}
				    	      	}
				    	      	
				    	      	// Call back to selected
				    	      	if(callback != null)
				    	      		callback.onFileSelected(data, new_path);
				    	      }
				    	    }
				    	  )
				    	  .setNeutralButton("View",
				    	    new DialogInterface.OnClickListener() {
				    	      public void onClick(DialogInterface dialog, int whichButton) {
		                Uri uri = Uri.fromFile(subfile);
				            Intent v = new Intent(Intent.ACTION_VIEW);
				      	      if(
				      	      	f.indexOf(".png") > 0 ||
				      	      	f.indexOf(".jpg") > 0 ||
				      	      	f.indexOf(".jpeg") > 0 ||
				      	      	f.indexOf(".gif") > 0) v.setDataAndType(uri, "image/*");
				      	      else
				      	      if(
				      	      	f.indexOf(".3gp") > 0 ||
				      	      	f.indexOf(".mp4") > 0 ||
				      	      	f.indexOf(".avi") > 0) v.setDataAndType(uri, "video/*");
				      	      else
				      	      if(
				      	      	f.indexOf(".mp3") > 0 ||
				      	      	f.indexOf(".mid") > 0 ||
				      	      	f.indexOf(".wav") > 0) v.setDataAndType(uri, "audio/*");
				      	      else
				      	      if(
				      	      	f.indexOf(".txt") > 0 ||
				      	      	f.indexOf(".htm") > 0 ||
				      	      	f.indexOf(".htm") > 0) v.setDataAndType(uri, "text/*");
				            else
				            	v.setDataAndType(uri, "*/*");
				      	      // startActivity throws when no app handles the intent; the catch
				      	      // makes that a silent no-op.
				      	      try {
				      	      	activity.startActivity(v);
				      	      } catch (Throwable ex) {
				      	      }
				    	      }
				    	    }
				    	  )
				    	  .create();
				    	alert.show();
				    }
      		}
        }
      }
	  );
	  
	  // Return list
	  return lv;
  } 
  
  //----------------------------------------------------------------------------------------------
  public static void ViewFile(Context context, String FileName) {
    File file = new File(FileName);
    Uri uri = Uri.fromFile(file);
    Intent v = new Intent(Intent.ACTION_VIEW);
    if(   FileName.indexOf(".png") > 0 ||
          FileName.indexOf(".jpg") > 0 ||
          FileName.indexOf(".jpeg") > 0 ||
          FileName.indexOf(".gif") > 0) v.setDataAndType(uri, "image/*");
    else
    if(   FileName.indexOf(".3gp") > 0 ||
          FileName.indexOf(".mp4") > 0 ||
          FileName.indexOf(".avi") > 0) v.setDataAndType(uri, "video/*");
    else
    if(   FileName.indexOf(".mp3") > 0 ||
          FileName.indexOf(".mid") > 0 ||
          FileName.indexOf(".wav") > 0) v.setDataAndType(uri, "audio/*");
    else
    if(   FileName.indexOf(".txt") > 0 ||
          FileName.indexOf(".htm") > 0 ||
          FileName.indexOf(".htm") > 0) v.setDataAndType(uri, "text/*");
    else  v.setDataAndType(uri, "*/*");
    try {
      context.startActivity(v);
    } catch (Throwable ex) {
    }
  }
}
