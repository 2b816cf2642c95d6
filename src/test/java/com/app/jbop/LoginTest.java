package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.utils.OpenDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = Backend.start();
		OpenData.saveDataUrl((android.content.ContextWrapper) RuntimeEnvironment.getApplication(), backend.url());
		Account.username = "";
		Account.setSession("");
		OpenDialog.alertIsShow = null;
		Host.prepare();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void signInOpensHomeAndAStoredSessionSkipsLogin() {
		Login login = signIn("demo", "rahasia");
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		assertTrue(login.isFinishing());

		Home page = Robolectric.buildActivity(Home.class, home).setup().get();
		TextView menuName = (TextView) page.findViewById(R.id.txtPhotoProfile);
		assertEquals("demo", menuName.getText().toString());
		// Home shows the Aplikasi page in its content frame.
		Aplikasi aplikasi = (Aplikasi) page.getLocalActivityManager().getActivity("aplikasi");
		ViewGroup content = (ViewGroup) page.findViewById(R.id.ViewContent);
		assertEquals(aplikasi.getWindow().getDecorView(), content.getChildAt(0));
		// The profile's subtitle and the balance dialog arrive from the server.
		Host.waitFor(() -> ((TextView) page.findViewById(R.id.txtSubTitle)).getText().toString().equals("EasyBills Demo"));
		Host.waitFor(() -> dialogText().contains("1.500.000"));

		// A new start of the app keeps only what was stored.
		Account.username = "";
		Account.setSession("");
		ActivityController<Login> again = Robolectric.buildActivity(Login.class).setup();
		assertEquals(Home.class.getName(),
				shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() {
		Login login = signIn("demo", "salah");
		Host.waitFor(() -> dialogText().contains("Wrong user ID or password."));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(!login.isFinishing());
	}

	private Login signIn(String user, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.txtUsername)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		ViewGroup root = (ViewGroup) login.findViewById(R.id.loginRootView);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof Button && !(root.getChildAt(i) instanceof android.widget.CheckBox))
				root.getChildAt(i).performClick();
		}
		Host.waitFor(() -> login.isFinishing() || dialogText().length() > 0);
		return login;
	}

	/** Message of the latest message dialog (a BounceDialog) while it shows, or "". */
	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.btnYes) == null)
			return "";
		return ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString();
	}
}
