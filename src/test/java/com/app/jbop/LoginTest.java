package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.jbop.model.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public final Host.Started process = new Host.Started();

	@Test
	public void signInOpensHomeAndAStoredSessionSkipsLogin() {
		Login login = Host.signIn("demo", "rahasia");
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		assertTrue(login.isFinishing());

		Home page = Robolectric.buildActivity(Home.class, home).setup().get();
		assertEquals("demo", ((TextView) page.findViewById(R.id.txtPhotoProfile)).getText().toString());
		// Home shows the Aplikasi page in its content frame.
		Aplikasi aplikasi = (Aplikasi) page.getLocalActivityManager().getActivity("aplikasi");
		ViewGroup content = (ViewGroup) page.findViewById(R.id.ViewContent);
		// Aplikasi's window decor view itself is the first child placed in ViewContent.
		assertEquals(aplikasi.getWindow().getDecorView(), content.getChildAt(0));
		// The profile's subtitle and the balance dialog arrive from the server.
		Host.waitFor(() -> ((TextView) page.findViewById(R.id.txtSubTitle)).getText().toString()
				.equals("EasyBills Demo"));
		// The balance is matched with dots as thousands separators.
		Host.waitFor(() -> Host.dialogText().contains("1.500.000"));

		// A new start of the app keeps only what was stored.
		Account.username = "";
		// Clearing the in-memory username and session leaves only stored data, so Login can reach
		// Home only through what sign-in saved.
		Account.setSession("");
		Login again = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(Home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() {
		Login login = Host.signIn("demo", "salah");
		Host.waitFor(() -> Host.dialogText().equals("Wrong user ID or password."));
		// A rejected sign-in starts nothing and leaves Login open for another try.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());

		// The page is made again (the screen turns) while its message shows: the new page's message
		// shows too.
		login.recreate();
		// No wait follows this sign-in, so the recreated page's message must already be showing
		// when it returns.
		Host.signIn("demo", "salah");
		assertEquals("Wrong user ID or password.", Host.dialogText());
	}
}
