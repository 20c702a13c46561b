/*
 * Tests the user's own presence and vCard as a contact sees them, and a contact's avatar as the
 * app shows it. online() brings bob in with a bare presence and waits until the roster shows him
 * online. presenceOfAlice() waits for a presence from any alice resource carrying one exact
 * status. png() makes a small image. These feed the own-status, auto-away and vCard tests, which
 * check the stanzas bob receives, and the avatar test, which checks what the app stores and shows.
 */
package com.bridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import com.bridano.utils.SimpleSHA1;
import com.telnobex.FastXml;
import com.telnobex.utils.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusTest
{
	@After
	public void tearDown()
	{
		Host.shutdown();
	}

	/**
	 * Bob's presence has no show or status, so the row must show the plain online icon key;
	 * returns bob so the caller can read the stanzas he receives.
	 */
	static Peer online(Bridano App) throws Exception
	{
		Peer bob = new Peer("bob");
		bob.send("<presence/>");
		assertTrue(Host.runUntil(() -> Host.contacts(App).toString().contains("Bob [jabber_online]"), 10000));
		return bob;
	}

	/**
	 * The from check accepts any resource of alice; the status must match exactly, and the first
	 * matching presence within 10 s is returned.
	 */
	static FastXml presenceOfAlice(Peer Bob, String Status)
	{
		return Bob.await(x -> x.name().equals("presence") && x.attr("from").startsWith("alice@localhost/")
				&& x.child("status").text().equals(Status), 10000);
	}

	/**
	 * Fills a 64x64 ARGB bitmap with one colour and encodes it as PNG; different colours give
	 * different bytes and so different hashes.
	 */
	static byte[] png(int Color)
	{
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void aStatusChangeIsSeenByTheContactAndInTheTitle() throws Exception
	{
		Bridano app = ContactsTest.alice();
		Peer bob = online(app);
		// Clicking the title opens the status dialog; running 100 ms lets it appear before it is
		// searched.
		app.contact_title.textview.performClick();
		Host.run(100);
		// The ampersand checks that the status is escaped in the stanza and shown unescaped in the
		// title.
		Screen.find(Screen.dialog().getWindow().getDecorView(), EditText.class).setText("Lunch & coffee");
		Screen.pick(Screen.list(Screen.dialog()), "Away");
		// Picking "Away" sends the presence, so bob must see show "away" together with the typed
		// text.
		assertEquals("away", presenceOfAlice(bob, "Lunch & coffee").child("show").text());
		assertEquals("Lunch & coffee", app.contact_title.textview.getText().toString());
		bob.close();
	}

	@Test
	public void autoAwayTurnsAwayAndTheFirstInputRestores() throws Exception
	{
		Host.saveAccount(Bridano.account_type_jabber, "alice", "alice");
		// The auto-away settings are stored before login; with them, the first presence bob sees
		// must already be away with "Gone fishing".
		Host.prefs().edit().putInt("AutoawayInterval", 3).putString("AutoawayStatus", "Gone fishing").commit();
		Bridano app = ContactsTest.alice();
		Peer bob = online(app);
		assertEquals("away", presenceOfAlice(bob, "Gone fishing").child("show").text());
		// One key press counts as user input, and within 2.5 s the status goes back to "Available"
		// with an empty show.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		Host.run(2500);
		assertEquals("", presenceOfAlice(bob, "Available").child("show").text());
		bob.close();
	}

	@Test
	public void myVCardWithAnAvatarFromAFileIsPublishedWithItsHash() throws Exception
	{
		File pictures = Files.createTempDirectory("pictures").toFile();
		try (FileOutputStream out = new FileOutputStream(new File(pictures, "me.png"))) {
			out.write(png(Color.RED));
		}
		// Points the file browser at the temp folder, so the picker lists me.png.
		FSBrowserView.DEFAULT_PATH = pictures.getPath();
		Bridano app = ContactsTest.alice();
		Peer bob = online(app);

		Screen.menu(app, 14);
		Screen.pick(Screen.list(Screen.dialog()), "Set my vCard/Avatar");
		Screen.dialog().findViewById(R.id.fromfile).performClick();
		Host.run(200);
		// Picks the file and confirms it, then fills the name and organisation; "Tea & Co" checks
		// escaping inside the vCard.
		Screen.pick(Screen.find(app.fsbrowser, ListView.class), "me.png");
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		Screen.type(Screen.dialog().getWindow().getDecorView(), R.id.full_name, "Alice Liddell");
		Screen.type(Screen.dialog().getWindow().getDecorView(), R.id.orgname, "Tea & Co");
		Screen.press(DialogInterface.BUTTON_POSITIVE);

		// Waits for alice's presence whose vCard update carries a non-empty photo hash, and keeps
		// that hash.
		String hash = bob.await(x -> x.name().equals("presence") && x.attr("from").startsWith("alice@localhost/")
				&& !x.child("x").child("photo").text().isEmpty(), 10000).child("x").child("photo").text();
		bob.send("<iq type='get' to='alice@localhost' id='v1'><vCard xmlns='vcard-temp'/></iq>");
		FastXml vcard = bob.await(x -> x.attr("id").equals("v1"), 5000).child("vCard");
		assertEquals("Alice Liddell", vcard.child("FN").text());
		assertEquals("Tea & Co", vcard.child("ORG").child("ORGNAME").text());
		// The published hash must equal the SHA-1 of the image bytes decoded from the vCard's
		// BINVAL.
		assertEquals(hash, SimpleSHA1.SHA1(Base64.decode(vcard.child("PHOTO").child("BINVAL").text())));
		bob.close();
	}

	@Test
	public void aContactsAvatarIsFetchedByItsHashAndShownInDetails() throws Exception
	{
		Bridano app = ContactsTest.alice();
		Peer bob = new Peer("bob");
		byte[] photo = png(Color.BLUE);
		// An iq set with no to attribute stores bob's own vCard, here with the PNG as base64
		// BINVAL.
		bob.send("<iq type='set' id='v2'><vCard xmlns='vcard-temp'><FN>Bob</FN><PHOTO><TYPE>image/png</TYPE><BINVAL>"
				+ Base64.encodeBytes(photo) + "</BINVAL></PHOTO></vCard></iq>");
		// Waiting for the v2 reply makes sure the vCard is stored before the hash is announced.
		bob.await(x -> x.attr("id").equals("v2"), 5000);
		String hash = SimpleSHA1.SHA1(photo);
		bob.send("<presence><x xmlns='vcard-temp:x:update'><photo>" + hash + "</photo></x></presence>");
		// After the announcement the app must fetch the vCard and save a thumbnail under the hash
		// plus "-thumb".
		assertTrue(Host.runUntil(() -> Avatar.Exists(app, hash + "-thumb"), 10000));
		assertTrue(Host.runUntil(() -> Host.contacts(app).toString().contains("Bob [jabber_online]"), 10000));

		Screen.action(app, "bob@localhost", "Details");
		// The failure message shows the avatar field kept in the roster entry, while the dialog
		// must show the hash itself.
		assertEquals(Roster._data.get("bob@localhost").avatar, hash, ((android.widget.TextView) Screen.dialog().findViewById(R.id.avatar)).getText().toString());
		assertTrue(((ImageView) Screen.dialog().findViewById(R.id.avatar_image)).getDrawable() != null);
		bob.close();
	}
}
