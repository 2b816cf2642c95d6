/*
 * Each test starts the app under Robolectric within the Host.Started rule and waits with
 * Host.waitFor for the dialog text that the request path shows.
 */
package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.app.jbop.db.OpenData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What every request rests on: its trace number and the answers that are not the page's. */
@RunWith(RobolectricTestRunner.class)
public class ApiGetTaskTest {
	@Rule
	public final Host.Started process = new Host.Started();

	@Test
	public void anEndedSessionShowsTheServersMessageAndOkSignsOut() {
		Application app = RuntimeEnvironment.getApplication();
		// The session "ended" stored for user "demo" before Home starts leads its first request to
		// the ended-session answer awaited below.
		OpenData.saveUserAuth(app, "demo", "ended");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		Host.waitFor(() -> Host.dialogText().equals("Your session has ended, please sign in again."));

		// OK on that dialog has to clear the stored session and URL and start Login.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		assertEquals("", OpenData.loadSessionAuth(app));
		assertEquals("", OpenData.loadDataURL(app));
		assertEquals(Login.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anUnreachableServerShowsTheConnectionProblem() {
		// The backend is stopped before signing in, so the request cannot reach a server.
		process.backend.stop();
		Login login = Host.signIn("demo", "rahasia");
		Host.waitFor(() -> Host.dialogText().equals(login.getString(R.string.problemconnection)));
	}

	@Test
	public void traceNumbersCountUpInTwelveDigits() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fresh store starts at one, zero-padded to twelve digits, and each call returns the
		// next number.
		assertEquals("000000000001", OpenData.getST(activity, activity));
		assertEquals("000000000002", OpenData.getST(activity, activity));
	}
}
