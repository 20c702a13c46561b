package com.bridano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.FastXml;
import com.telnobex.TCPClientCallback;
import com.telnobex.TCPSocket;
import com.telnobex.utils.Base64;
import com.bridano.utils.SimpleSHA1;

import java.io.File;

public class Bridano extends Activity implements TCPClientCallback
{
	public static InputMethodManager imm;
	TCPSocket xmpp_service_socket = null;
	CameraManager camera = null;
	FSBrowserView fsbrowser = null;
	AlertDialog alertDialog = null;
	Toast toast = null;
	public enum ViewTypes {CONTACTS,CHATS,SETTINGS,DIALER,SIP,ABOUT,CAMERA,FSBROWSER,PROGRESSBAR};
	public String 		action_jid  = "";
	public RosterItem 	action_item = null;

	public String password="";

	public String my_vcard="";
	public String my_vcard_hash="";

	public RosterItem my_roster_item = new RosterItem();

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
						    		String p="<presence to='"+item.conf_data.conf_bare_jid+
						    				"/"+FastXml.xmlEscape(item.conf_data.nick)+"'>"+
						    				"<x xmlns='http://jabber.org/protocol/muc'/>";
						    		if (item.conf_data.password.length()>0)
						    			p+="<password>"+FastXml.xmlEscape(item.conf_data.password)+"</password>";
						    		p+="</presence>";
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
					String full_name=((EditText)v.findViewById(R.id.full_name)).getText().toString();
					String nickname=((EditText)v.findViewById(R.id.nickname)).getText().toString();
					String url=((EditText)v.findViewById(R.id.url)).getText().toString();
					String bday=((EditText)v.findViewById(R.id.bday)).getText().toString();
					String orgname=((EditText)v.findViewById(R.id.orgname)).getText().toString();
					String title=((EditText)v.findViewById(R.id.title)).getText().toString();
					String telephone=((EditText)v.findViewById(R.id.telephone)).getText().toString();
					String email=((EditText)v.findViewById(R.id.email)).getText().toString();
					byte [] bin=Avatar.Load(Bridano.this, my_vcard_hash);
					String binval="";
					try {
						binval=Base64.encodeBytes(bin);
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

	public void showFileTransfer(String FileName)
	{
        final ScrollView v = (ScrollView)View.inflate(this, R.layout.file_transfer, null);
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
							for (int i=0;i<16;i++) {
								buf[i]=(byte)((System.nanoTime()+i)%10+'0');
							}
							String rand=new String(buf, 0, 16);
							try {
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


	public static void hideOnscreenKeyboard(EditText editTextField)
	{
		imm.hideSoftInputFromWindow(editTextField.getWindowToken(), 0);
	}

	public static void showOnscreenKeyboard(EditText editTextField)
	{
		imm.toggleSoftInputFromWindow(editTextField.getWindowToken(), 0, 0);
	}
}
