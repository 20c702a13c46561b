/*
 * Drives the whole app under Robolectric through its start: a saved account is logged in, the
 * screen goes from the about view to the progress bar to the roster, and a peer's presence becomes
 * a contact row. The other tests check that the control port gives nothing to a second client and
 * that the app gets its connection back, and that a peer's version query is answered under its
 * escaped id. They also check that a screen destroyed before the service answers finishes within 3
 * s, and that a wrong password ends on a toast and the settings view. Each test starts from a
 * saved account or ContactsTest.alice() and ends with Host.shutdown().
 */
package com.bridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import com.telnobex.FastXml;
import com.telnobex.TCPSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@After
	public void tearDown()
	{
		// Runs after every test, so what one test launched does not carry into the next one, which
		// reads static state such as Bridano.ROSTER_LOADED again.
		Host.shutdown();
	}

	@Test
	public void launchLogsInAndListsTheRosterWithPresence() throws Exception
	{
		Host.saveAccount(Bridano.account_type_jabber, "alice", "alice");
		Bridano app = Host.launch();
		ViewGroup content = app.findViewById(android.R.id.content);
		// Right after launch the about view is the first child of the content frame, before the
		// progress bar replaces it.
		assertEquals(app.about_view, content.getChildAt(0));
		// The three waits run in this order and each has its own limit: the progress bar within 3
		// s, the service socket within 15 s, then the roster flag within 20 s.
		assertTrue("progress", Host.runUntil(() -> content.getChildAt(0) == app.progressBar, 3000));
		assertTrue("connected", Host.runUntil(() -> app.xmpp_service_socket != null, 15000));
		assertTrue("roster", Host.runUntil(() -> Bridano.ROSTER_LOADED, 20000));

		Peer bob = new Peer("bob");
		bob.send("<presence><status>Out to lunch</status><show>away</show></presence>");
		// The row reads group, name, the icon key built from the show value "away", then the
		// status text.
		String row = "General Contacts: Bob [jabber_away] Out to lunch";
		// The failure message is the current contact list, so a failing run shows what was
		// actually rendered.
		assertTrue(String.valueOf(Host.contacts(app)), Host.runUntil(() -> Host.contacts(app).contains(row), 10000));
		bob.close();
	}

	@Test
	public void theControlPortServesOnlyTheApp() throws Exception
	{
		Bridano app = ContactsTest.alice();
		// Connects to port 22334 on loopback the way any other process on the device could.
		TCPSocket other = new TCPSocket(null, new Socket("127.0.0.1", 22334)); // another app on the device
		// A 100 ms timeout keeps each Read in the polling lambda short; the loop stops when Read
		// returns a negative count or after 5 s.
		other.SetTimeout(100);
		other.Write("<get_roster_and_presence/>");
		StringBuilder heard = new StringBuilder();
		byte[] buf = new byte[8192];
		Host.runUntil(() -> {
			int n = other.Read(buf);
			if (n > 0)
				heard.append(new String(buf, 0, n));
			return n < 0;
		}, 5000);
		other.Close();
		// The foreign client must have received not one byte.
		assertEquals("", heard.toString());
		// the app takes its place back
		assertTrue(Host.runUntil(() -> app.xmpp_service_socket != null && Host.service().ui_socket != null, 15000));
		// Waiting 3 s more and checking again shows that the app's connection stays up and was not
		// only briefly restored.
		Host.run(3000);
		assertTrue(app.xmpp_service_socket != null && Host.service().ui_socket != null);
	}

	@Test
	public void aPeersQueryIsAnsweredUnderItsOwnId() throws Exception
	{
		ContactsTest.alice();
		Peer bob = new Peer("bob");
		// The id holds an &apos; entity, so the answer must carry the decoded id v'1 and not the
		// raw text.
		bob.send("<iq type='get' to='" + Host.service().GetFullJID() + "' id='v&apos;1'><query xmlns='jabber:iq:version'/></iq>");
		FastXml answer = bob.await(x -> x.name().equals("iq") && x.attr("type").equals("result"), 10000);
		assertEquals("v'1", answer.attr("id"));
		assertEquals("Bridano", answer.child("query").child("name").text());
		bob.close();
	}

	@Test
	public void aScreenClosedBeforeTheServiceAnswersClosesAtOnce() throws Exception
	{
		Host.saveAccount(Bridano.account_type_jabber, "alice", "alice");
		Bridano app = Host.launch();
		// the host starts no service here: the screen keeps trying to reach it
		for (long end = System.currentTimeMillis() + 5000; app.xmpp_sc == null && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		// A non-null xmpp_sc means the screen has started trying to reach the service that the
		// host never started.
		assertTrue(app.xmpp_sc != null);
		long start = System.currentTimeMillis();
		Host.activity().pause().stop().destroy();
		// Tearing the activity down must take under 3 s even though the service never answered.
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	@Test
	public void aWrongPasswordShowsItsToastAndOpensSettings()
	{
		Host.saveAccount(Bridano.account_type_jabber, "alice", "wrong");
		Bridano app = Host.launch();
		// The wrong password must bring up the AUTHORIZATION_FAILED toast within 30 s, and after
		// that the current view must be the settings view.
		assertTrue(Host.runUntil(() -> Language.AUTHORIZATION_FAILED.equals(ShadowToast.getTextOfLatestToast()), 30000));
		assertEquals(Bridano.ViewTypes.SETTINGS, app.CURRENT_VIEW);
	}
}
