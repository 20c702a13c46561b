package com.bridano;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The README's start: launches Bridano under Robolectric with a stubs/ account and prints the contacts screen
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run()
	{
		// The account comes from system properties; the password defaults to the user name.
		String user = System.getProperty("bridano.user", "alice");
		Host.saveAccount(Bridano.account_type_jabber, user, System.getProperty("bridano.password", user));
		Bridano app = Host.launch();
		Host.runUntil(() -> Bridano.ROSTER_LOADED, 30000);
		// Gives presences time to arrive before the contacts are printed.
		Host.run(3000);
		System.out.println("Bridano: " + app.my_roster_item.presence_status);
		for (String row : Host.contacts(app))
			System.out.println(row);
		Host.shutdown();
	}
}
