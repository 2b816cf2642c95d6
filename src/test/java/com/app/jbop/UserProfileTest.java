/*
 * Robolectric tests of the user profile page against the backend: showing the data read-only,
 * editing and saving it, keeping the user type, changing the language, changing the password and
 * then signing in, and the error dialogs. The page is reached through Home's Profile tab and its
 * "User profile" entry, and loaded waits for the name to be filled before any assertion. The items
 * in Home's settings popup put the page into edit or password mode, and the page allows only one
 * mode at a time.
 */
package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.app.jbop.db.OpenData;
import com.app.jbop.page.profile.Profile;
import com.app.jbop.page.profile.ProfilePengguna;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
	@Rule
	public final Host.Started process = new Host.Started();

	@Test
	public void profileLinkShowsTheUsersDataReadOnly() {
		Home home = Host.home();
		// The photo link opens the profile page directly, without the Profile tab.
		Host.click(home, R.id.txtPhotoProfile);
		Activity page = loaded(home);
		assertEquals("Demo User", Host.text(page, R.id.txtUsername));
		assertEquals("demo@example.com", Host.text(page, R.id.txtEmail));
		assertEquals("081234567890", Host.text(page, R.id.txtPhone));
		assertEquals("Jl. Merdeka 1, Jakarta", Host.text(page, R.id.txtAddress));
		assertEquals("17 May 1990", Host.text(page, R.id.txtDateofBirth));
		assertEquals(page.getString(R.string.personalfree), Host.text(page, R.id.txtCmb));
		// In read-only mode the English choice shows the selected-but-inactive drawable and the
		// Indonesian choice shows the unselected one.
		assertEquals(R.drawable.btnradiobuttonselectinactive, background(page, R.id.btnEN));
		assertEquals(R.drawable.btnradiobuttonnonselect, background(page, R.id.btnID));
		assertFalse(page.findViewById(R.id.txtUsername).isEnabled());
		assertEquals(View.GONE, page.findViewById(R.id.lyBottom).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnSettings).getVisibility());
	}

	@Test
	public void editedProfileIsSavedOnTheServerAndShownAgain() {
		Home home = Host.home();
		Activity page = fromProfileTab(home);
		settings(home, R.string.ubahprofile);
		assertTrue(page.findViewById(R.id.txtUsername).isEnabled());
		// The apostrophe checks that the name survives the trip to the server and back.
		Host.type(page, R.id.txtUsername, "Demo O'Brien");
		Host.type(page, R.id.txtEmail, "baru@example.com");
		Host.type(page, R.id.txtPhone, "081111222333");
		Host.type(page, R.id.txtAddress, "Jl. Asia Afrika 8, Bandung");
		Host.click(page, R.id.txtDateofBirth);
		Dialog slider = ShadowDialog.getLatestDialog();
		((DatePicker) slider.findViewById(R.id.dateSliderContainer)).updateDate(1985, 0, 2);
		slider.findViewById(R.id.dateSliderOkButton).performClick();
		// DatePicker months start at 0, so updateDate(1985, 0, 2) shows "02 January 1985".
		assertEquals("02 January 1985", Host.text(page, R.id.txtDateofBirth));
		Host.click(page, R.id.txtCmb);
		Host.pick(2);
		assertEquals(page.getString(R.string.corporate), Host.text(page, R.id.txtCmb));

		Host.tap(page, R.string.simpan);
		Host.waitFor(() -> Host.dialogText().equals(page.getString(R.string.datadirubah)));
		Host.tapYes();
		// After the confirmation the fields are read-only again.
		assertFalse(page.findViewById(R.id.txtUsername).isEnabled());

		page.onBackPressed();
		// Reopening reads the data from the server again, so the asserts check what was saved and
		// not the edited fields.
		Activity again = reopen(home);
		assertEquals("Demo O'Brien", Host.text(again, R.id.txtUsername));
		assertEquals("baru@example.com", Host.text(again, R.id.txtEmail));
		assertEquals("081111222333", Host.text(again, R.id.txtPhone));
		assertEquals("Jl. Asia Afrika 8, Bandung", Host.text(again, R.id.txtAddress));
		assertEquals("02 January 1985", Host.text(again, R.id.txtDateofBirth));
		assertEquals(again.getString(R.string.corporate), Host.text(again, R.id.txtCmb));
	}

	@Test
	public void savingKeepsTheUsersTypeWhenItIsNotPicked() {
		// sari is a subscriber (UTYPE 01); her edit leaves the type alone.
		Home home = Host.home("sari", "rahasia");
		Activity page = fromProfileTab(home);
		assertEquals(page.getString(R.string.personalsubscription), Host.text(page, R.id.txtCmb));
		settings(home, R.string.ubahprofile);
		Host.type(page, R.id.txtAddress, "Jl. Braga 5, Bandung");
		Host.tap(page, R.string.simpan);
		Host.waitFor(() -> Host.dialogText().equals(page.getString(R.string.datadirubah)));
		Host.tapYes();

		page.onBackPressed();
		Activity again = reopen(home);
		assertEquals("Jl. Braga 5, Bandung", Host.text(again, R.id.txtAddress));
		// Saving without picking a type keeps subscription and does not fall back to another type.
		assertEquals(again.getString(R.string.personalsubscription), Host.text(again, R.id.txtCmb));
	}

	@Test
	public void languageChangeAsksToRestartAndTheAppThenShowsIndonesian() {
		Home home = Host.home();
		Activity page = fromProfileTab(home);
		settings(home, R.string.ubahprofile);
		Host.click(page, R.id.btnID);
		// In edit mode the chosen language shows the active selected drawable.
		assertEquals(R.drawable.btnradiobuttonselect, background(page, R.id.btnID));
		Host.tap(page, R.string.simpan);
		Host.waitFor(() -> Host.dialogText().equals(page.getString(R.string.datadirubah)));
		Host.tapYes();
		assertEquals(page.getString(R.string.ubahbahasamessage), Host.dialogText());
		// OpenData keeps the language per user name, and after the save it holds "0" for demo.
		assertEquals("0", OpenData.loadLanguage(page, "demo"));

		// Later: back to the Profile page, which now speaks Indonesian.
		Dialog restart = ShadowDialog.getLatestDialog();
		assertEquals(page.getString(R.string.ubahbahasamessagelater), ((Button) restart.findViewById(R.id.btnNo)).getText().toString());
		// The button labelled "later" closes the dialog without a restart, and Home goes back to
		// the Profile page.
		restart.findViewById(R.id.btnNo).performClick();
		Host.waitFor(() -> Host.page(home) instanceof Profile);
		String indonesian = text(Locale.US, R.string.profilpengguna);
		// The two strings must differ, so the tap below proves the Profile page now shows the
		// Indonesian label.
		assertFalse(indonesian.equals(text(Locale.ENGLISH, R.string.profilpengguna)));
		Host.tap(Host.page(home), indonesian);
		Activity again = loaded(home);
		assertEquals(text(Locale.US, R.string.usertype), labelAbove(again, R.id.txtCmb));
		// After reloading, the Indonesian choice shows the inactive selected drawable of read-only
		// mode.
		assertEquals(R.drawable.btnradiobuttonselectinactive, background(again, R.id.btnID));
	}

	@Test
	public void passwordChangeTakesTheNewPasswordAtSignIn() {
		Home home = Host.home();
		Activity page = fromProfileTab(home);
		settings(home, R.string.ubahpassword);
		assertEquals(View.VISIBLE, page.findViewById(R.id.lyChangePassword).getVisibility());
		password(page, "rahasia", "baru123", "baru123");
		Host.waitFor(() -> Host.dialogText().equals(page.getString(R.string.passworddiubah)));
		Host.tapYes();
		assertEquals(View.GONE, page.findViewById(R.id.lyChangePassword).getVisibility());

		Host.click(home, R.id.btnLogout);
		// Logging out empties the stored URL. The backend's URL is written back so that sign-in
		// can reach the server.
		Host.waitFor(() -> OpenData.loadDataURL(home).equals(""));
		OpenData.saveDataUrl(home, process.backend.url());
		Login old = Host.signIn("demo", "rahasia");
		assertEquals("Wrong user ID or password.", Host.dialogText());
		// A refused sign-in leaves Login open, while the accepted one finishes it.
		assertFalse(old.isFinishing());
		Host.tapYes();
		assertTrue(Host.signIn("demo", "baru123").isFinishing());
	}

	@Test
	public void errorsShowTheirMessages() {
		Home home = Host.home();
		Activity page = fromProfileTab(home);
		settings(home, R.string.ubahpassword);
		password(page, "salah", "baru123", "baru123");
		Host.waitFor(() -> Host.dialogText().equals("Your old password is wrong."));
		// The wrong old password is cleared from its field.
		assertEquals("", Host.text(page, R.id.txtOldPassword));
		Host.tapYes();
		password(page, "rahasia", "", "");
		Host.waitFor(() -> Host.dialogText().equals("The new password must not be empty."));
		Host.tapYes();

		// One mode at a time: editing waits until the password change is saved or cancelled.
		settings(home, R.string.ubahprofile);
		// Password mode is still active, so the edit item is refused with a dialog.
		assertEquals(page.getString(R.string.andaberadamodepassword), Host.dialogText());
		Host.tapYes();
		// Cancelling leaves password mode and hides its layout.
		Host.tap(page, R.string.batal);
		assertEquals(View.GONE, page.findViewById(R.id.lyChangePassword).getVisibility());
		settings(home, R.string.ubahprofile);
		// Edit mode is now active, so the password item is refused in turn.
		settings(home, R.string.ubahpassword);
		assertEquals(page.getString(R.string.andaberadamodeprofile), Host.dialogText());
		Host.tapYes();

		Host.type(page, R.id.txtUsername, "");
		Host.tap(page, R.string.simpan);
		// The empty name is reported only after the save is answered, so this waits for the
		// message.
		Host.waitFor(() -> Host.dialogText().equals("Name and e-mail must not be empty."));
	}

	/** Opens the Profile tab and its "User profile" page, loaded. */
	private static Activity fromProfileTab(Home home) {
		Host.click(home, R.id.btnProfile);
		// The tab shows the Profile page, and reopen goes on from it into the profile.
		return reopen(home);
	}

	/** Taps "User profile" on the Profile page shown and waits for the user's data. */
	private static Activity reopen(Home home) {
		Host.tap(Host.page(home), R.string.profilpengguna);
		return loaded(home);
	}

	private static Activity loaded(Home home) {
		Activity page = Host.page(home);
		assertTrue(page instanceof ProfilePengguna);
		// A non-empty name is taken as the sign that the user's data has arrived.
		Host.waitFor(() -> Host.text(page, R.id.txtUsername).length() > 0);
		return page;
	}

	/** Opens Home's settings popup and taps its item. */
	private static void settings(Home home, int item) {
		Host.click(home, R.id.btnSettings);
		Host.tapMenu(item);
	}

	private static void password(Activity page, String old, String changed, String confirm) {
		Host.type(page, R.id.txtOldPassword, old);
		Host.type(page, R.id.txtNewPassword, changed);
		Host.type(page, R.id.txtKonfirmasiPassword, confirm);
		Host.tap(page, R.string.simpan);
	}

	private static int background(Activity page, int id) {
		// The drawable's shadow gives the resource it was created from, so the choice is compared
		// by resource id and not by pixels.
		return shadowOf(page.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The label just above the view. */
	private static String labelAbove(Activity page, int id) {
		View view = page.findViewById(id);
		android.view.ViewGroup parent = (android.view.ViewGroup) view.getParent();
		// The view needs a TextView just before it in the same parent. For a first child,
		// getChildAt(-1) returns null.
		return ((android.widget.TextView) parent.getChildAt(parent.indexOfChild(view) - 1)).getText().toString();
	}

	/** The string in the language of the locale (Locale.US is Indonesian). */
	private static String text(Locale locale, int id) {
		// The app's configuration is copied so that only the locale changes, and the derived
		// context resolves the string without touching the app's own resources.
		Configuration conf = new Configuration(org.robolectric.RuntimeEnvironment.getApplication().getResources().getConfiguration());
		conf.setLocale(locale);
		return org.robolectric.RuntimeEnvironment.getApplication().createConfigurationContext(conf).getString(id);
	}
}
