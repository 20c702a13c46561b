/*
 * Tests file transfer offered by stream initiation over in-band bytestreams in both directions,
 * with a second client playing the contact. When sending, it answers the app's offer, open, data
 * and close requests; when receiving, it sends its own offer, open, base64 data blocks and close.
 * Each direction checks the bytes on arrival, along with a refusal, a replaced file and a download
 * path that cannot be written.
 */
package com.bridano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import com.telnobex.FastXml;
import com.telnobex.utils.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest
{
	static final String IBB = "http://jabber.org/protocol/ibb";

	@After
	public void tearDown()
	{
		Host.shutdown();
	}

	/**
	 * Seeded with the length, so the same length always gives the same bytes.
	 */
	static byte[] bytes(int Length)
	{
		byte[] data = new byte[Length];
		new Random(Length).nextBytes(data);
		return data;
	}

	/**
	 * Acknowledges an iq by echoing its id back to its sender.
	 */
	static void result(Peer Peer, FastXml Iq, String Body)
	{
		Peer.send("<iq type='result' to='" + Iq.attr("from") + "' id='" + Iq.attr("id") + "'>" + Body + "</iq>");
	}

	static FastXml iq(Peer Peer, String Child)
	{
		// Waits up to 10 s for a set iq with a child named Child; the name comparison is what
		// skips stanzas that lack that child.
		return Peer.await(x -> x.name().equals("iq") && x.attr("type").equals("set") && x.child(Child).name().equals(Child), 10000);
	}

	// Send file from the contact's action menu, the file from the file browser
	static boolean bubbleSays(Bridano App, String Text)
	{
		// True when any bubble's text contains Text.
		for (BubbleBar bubble : App.contact_bubbles._bubbles.values())
			if (bubble.textview.getText().toString().contains(Text))
				return true;
		return false;
	}

	static void sendFile(Bridano App, File Dir, String Name) throws Exception
	{
		// The file browser opens in Dir, so Name can be picked from its list.
		FSBrowserView.DEFAULT_PATH = Dir.getPath();
		Screen.action(App, "bob@localhost", "Send file");
		Screen.dialog().findViewById(R.id.fromfile).performClick();
		Host.run(200);
		Screen.pick(Screen.find(App.fsbrowser, ListView.class), Name);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		Screen.type(Screen.dialog().getWindow().getDecorView(), R.id.desc, "the notes");
		Screen.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aFileSentAndAcceptedArrivesWhole() throws Exception
	{
		File dir = Files.createTempDirectory("send").toFile();
		byte[] data = bytes(10000);
		Files.write(new File(dir, "notes.bin").toPath(), data);
		Bridano app = ContactsTest.alice();
		Peer bob = StatusTest.online(app);
		sendFile(app, dir, "notes.bin");

		FastXml offer = iq(bob, "si");
		assertTrue(offer.child("si").child("file").attr("name").equals("notes.bin"));
		// Accepts by picking IBB as the stream method; the app then opens the stream, and that
		// request is acknowledged too.
		result(bob, offer, "<si xmlns='http://jabber.org/protocol/si'><feature xmlns='http://jabber.org/protocol/feature-neg'>"
				+ "<x xmlns='jabber:x:data' type='submit'><field var='stream-method'><value>" + IBB + "</value></field></x></feature></si>");
		result(bob, iq(bob, "open"), "");
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Each set iq is acknowledged before it is inspected, close included; data blocks are
		// base64-decoded and appended in arrival order until close.
		while (true) {
			Host.run(50);
			FastXml block = bob.await(x -> x.name().equals("iq") && x.attr("type").equals("set"), 10000);
			result(bob, block, "");
			if (block.child("close").name().equals("close"))
				break;
			received.write(Base64.decode(block.child("data").text()));
		}
		assertArrayEquals(data, received.toByteArray());
		bob.close();
	}

	@Test
	public void aRejectedSendIsReported() throws Exception
	{
		File dir = Files.createTempDirectory("send").toFile();
		Files.write(new File(dir, "notes.bin").toPath(), bytes(100));
		Bridano app = ContactsTest.alice();
		Peer bob = StatusTest.online(app);
		sendFile(app, dir, "notes.bin");
		FastXml offer = iq(bob, "si");
		// A cancel error with forbidden refuses the offer, and the app must show the failure on a
		// bubble.
		bob.send("<iq type='error' to='" + offer.attr("from") + "' id='" + offer.attr("id") + "'><error type='cancel'>"
				+ "<forbidden xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
		assertTrue(Host.runUntil(() -> bubbleSays(app, "Status: FAILED"), 10000));
		bob.close();
	}

	// bob offers photo.bin (its description Desc, as XML text) under the stream id Sid; alice accepts it on its bubble, which
	// shows Shown, and the data arrives
	static void receive(Bridano App, Peer Bob, String Sid, String Desc, String Shown, byte[] Data)
	{
		// Stanzas go to the full JID, whose resource comes from the running service's preferences.
		String alice = "alice@localhost/" + Host.service().xmpp.prefs.resource;
		Bob.send("<iq type='set' to='" + alice + "' id='offer-" + Sid + "'><si xmlns='http://jabber.org/protocol/si' id='" + Sid + "' profile='http://jabber.org/protocol/si/profile/file-transfer'>"
				+ "<file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='photo.bin' size='" + Data.length + "'><desc>" + Desc + "</desc></file>"
				+ "<feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='form'><field var='stream-method' type='list-single'>"
				+ "<option><value>" + IBB + "</value></option></field></x></feature></si></iq>");
		String key = "bob@localhost/peer-" + Sid;
		assertTrue(Host.runUntil(() -> App.contact_bubbles._bubbles.containsKey(key)
				&& App.contact_bubbles._bubbles.get(key).textview.getText().toString().contains(Shown), 10000));
		// Clicking the bubble accepts the offer; the acceptance is the result iq that carries the
		// offer's id.
		App.contact_bubbles._bubbles.get(key).textview.performClick();
		Bob.await(x -> x.attr("id").equals("offer-" + Sid) && x.attr("type").equals("result"), 10000);

		Bob.send("<iq type='set' to='" + alice + "' id='o-" + Sid + "'><open xmlns='" + IBB + "' sid='" + Sid + "' block-size='4096' stanza='iq'/></iq>");
		Bob.await(x -> x.attr("id").equals("o-" + Sid), 5000);
		// Blocks of 4096 bytes, as announced in open, are numbered from 0 and each is sent only
		// after the previous one is acknowledged: 9000 bytes go as 4096, 4096 and 808 with seq 0
		// to 2.
		for (int seq = 0, off = 0; off < Data.length; seq++, off += 4096) {
			String id = Sid + "-d" + seq;
			Bob.send("<iq type='set' to='" + alice + "' id='" + id + "'><data xmlns='" + IBB + "' sid='" + Sid + "' seq='" + seq + "'>"
					+ Base64.encodeBytes(Data, off, Math.min(4096, Data.length - off), 0) + "</data></iq>");
			Bob.await(x -> x.attr("id").equals(id) && x.attr("type").equals("result"), 5000);
		}
		Bob.send("<iq type='set' to='" + alice + "' id='c-" + Sid + "'><close xmlns='" + IBB + "' sid='" + Sid + "'/></iq>");
		Bob.await(x -> x.attr("id").equals("c-" + Sid), 5000);
	}

	@Test
	public void aReceivedFileIsSavedWhole() throws Exception
	{
		File downloads = Files.createTempDirectory("downloads").toFile();
		Host.saveAccount(Bridano.account_type_jabber, "alice", "alice");
		Host.prefs().edit().putString("DownloadPath", downloads.getPath()).commit();
		Bridano app = ContactsTest.alice();
		Peer bob = StatusTest.online(app);
		byte[] data = bytes(9000);
		// Desc is sent XML-escaped, and the bubble must show it decoded.
		receive(app, bob, "s1", "Tom&apos;s &quot;photo&quot;", "Tom's \"photo\"", data);
		assertArrayEquals(data, Files.readAllBytes(new File(downloads, "photo.bin").toPath()));

		// the same name again: the new file replaces the old one
		byte[] again = bytes(5000);
		receive(app, bob, "s2", "again", "again", again);
		assertArrayEquals(again, Files.readAllBytes(new File(downloads, "photo.bin").toPath()));

		// a download path that cannot be written: the transfer fails
		Host.prefs().edit().putString("DownloadPath", new File(downloads, "photo.bin").getPath()).commit();
		receive(app, bob, "s3", "lost", "lost", bytes(100));
		assertTrue(Host.runUntil(() -> bubbleSays(app, "Status: FAILED"), 10000));
		bob.close();
	}
}
