/*
 * Checks Home, the container that shows one page at a time beside a side-menu drawer. The tests
 * cover tab buttons that switch and mark the current page, a header styled from the user's
 * profile, and a timer-driven ad bar. They also cover the broadcast bar and its dialog, and logout
 * ending the session on the server. Beranda's balance refresh, history and points pages are
 * checked too. Host.home gives a signed-in Home, and Host.page(home) returns the page it currently
 * shows. Server answers arrive asynchronously, so the tests poll with Host.waitFor, while drawer
 * animations need the main looper advanced by idleFor.
 */
package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.jbop.db.OpenData;
import com.app.jbop.utils.HttpRequest;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Rule
	public final Host.Started process = new Host.Started();

	@Test
	public void sideMenuOpensTheTabsAndTheHeaderShowsTheProfile() {
		Home home = Host.home();
		MenuDrawer drawer = (MenuDrawer) home.findViewById(R.id.md__drawer);
		Host.click(home, R.id.btnHome);
		// The drawer animates open; advancing the main looper one second lets the animation finish
		// before its state is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MenuDrawer.STATE_OPEN, drawer.getDrawerState());

		Host.click(home, R.id.btnBeranda);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MenuDrawer.STATE_CLOSED, drawer.getDrawerState());
		assertTrue(Host.page(home) instanceof Beranda);
		assertTrue(home.findViewById(R.id.btnBeranda).isSelected());

		Host.click(home, R.id.btnAplikasi);
		assertTrue(Host.page(home) instanceof Aplikasi);
		// Selection follows the current tab, so switching to Aplikasi clears Beranda's mark.
		assertFalse(home.findViewById(R.id.btnBeranda).isSelected());

		// The profile's colours, subtitle and logo.
		Host.waitFor(() -> ((ImageView) home.findViewById(R.id.imgLogoHeader)).getDrawable() instanceof BitmapDrawable);
		assertEquals(0xFF2E7D32, ((ColorDrawable) home.findViewById(R.id.lyRelativeHeader).getBackground()).getColor());
		assertEquals("EasyBills Demo", Host.text(home, R.id.txtSubTitle));
		assertEquals(View.VISIBLE, home.findViewById(R.id.txtSubTitle).getVisibility());
		assertEquals(0xFF66BB6A, ((ColorDrawable) home.findViewById(R.id.txtSubTitle).getBackground()).getColor());
	}

	@Test
	public void adsBarRotatesTextAndImageAdsOpensTheAdAndHidesAndShows() {
		Home home = Host.home();
		View text = home.findViewById(R.id.txtIklan);
		ImageView image = (ImageView) home.findViewById(R.id.imgIklan);
		Host.waitFor(() -> Host.text(home, R.id.txtIklan).equals("Pay your PLN bill here, no queue."));
		// tapAd returns the address of the ACTION_VIEW intent that tapping the bar started, so
		// each ad is matched to its own link.
		assertEquals("http://www.easybills.example/promo", tapAd(home));

		// Each minute the bar shows the next ad; changeAds makes the next step now.
		home.changeAds();
		Host.waitFor(() -> Host.text(home, R.id.txtIklan).equals("Train tickets are on sale now."));
		home.changeAds();
		// The second step reaches an image ad: the image is shown and the text view hidden.
		Host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.GONE, text.getVisibility());
		assertEquals("http://www.easybills.example/partner", tapAd(home));
		// After an image ad, a text ad shows its text again.
		home.changeAds();
		// The third step wraps back to the first, text, ad, which must hide the image and restore
		// the text.
		Host.waitFor(() -> image.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals("Pay your PLN bill here, no queue.", Host.text(home, R.id.txtIklan));

		Host.click(home, R.id.btnCloseAds);
		assertEquals(View.GONE, home.findViewById(R.id.lyIklan).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnShowAds).getVisibility());
		Host.click(home, R.id.btnShowAds);
		assertEquals(View.VISIBLE, home.findViewById(R.id.lyIklan).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.btnShowAds).getVisibility());
	}

	@Test
	public void adsKeepOneRotationAndHomeEndsItsTimers() {
		Login login = Host.signIn("demo", "rahasia");
		// Home is built from the intent Login started, instead of through Host.home, so the
		// controller is kept and destroy() can be called.
		ActivityController<Home> started = Robolectric.buildActivity(Home.class, shadowOf(login).getNextStartedActivity()).setup();
		Home home = started.get();
		Host.waitFor(() -> Host.text(home, R.id.txtIklan).length() > 0);
		// Baseline count of live timers across the whole JVM, compared after further ad steps and
		// after Home is destroyed.
		long running = timers();
		// Each new ad list restarts the rotation rather than adding one.
		home.changeAds();
		home.changeAds();
		assertEquals(running, timers());
		started.destroy();
		// Destroying Home must cancel exactly two running timers, one of them the ad rotation.
		assertEquals(running - 2, timers());
	}

	/** The app's timers that still run: a cancelled timer's thread no longer takes tasks. */
	private static long timers() {
		// java.util.Timer runs on a TimerThread whose newTasksMayBeScheduled field turns false on
		// cancel; reading it reflectively counts only timers not yet cancelled, even if their
		// threads still exist.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getClass().getName().equals("java.util.TimerThread")
						&& (Boolean) ReflectionHelpers.getField(thread, "newTasksMayBeScheduled"))
				.count();
	}

	private static String tapAd(Home home) {
		Host.click(home, R.id.lyIklan);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}

	@Test
	public void broadcastBarHidesShowsAndATapShowsTheMessages() {
		Home home = Host.home();
		// The bar joins the broadcast messages with "\n \n"; the dialog must show the same joined
		// text.
		String messages = "Maintenance on Sunday 01:00-03:00.\n \nNew: game vouchers.";
		Host.waitFor(() -> Host.text(home, R.id.txtbrodcast).equals(messages));
		Host.click(home, R.id.btnCloseBC);
		assertEquals(View.GONE, home.findViewById(R.id.lybrodcast).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnShowbc).getVisibility());
		Host.click(home, R.id.btnShowbc);
		assertEquals(View.VISIBLE, home.findViewById(R.id.lybrodcast).getVisibility());

		Host.click(home, R.id.txtbrodcast);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(home.getString(R.string.brodcast), ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(messages, ((TextView) dialog.findViewById(R.id.textbc)).getText().toString());
		dialog.findViewById(R.id.tombolselesai).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void logoutEndsTheSessionClearsTheUserAndShowsLogin() throws Exception {
		Home home = Host.home();
		// The session and server address are read before logout, because logout clears the stored
		// user and, later, the stored address.
		String session = OpenData.loadSessionAuth(home);
		String url = OpenData.loadDataURL(home);
		Host.click(home, R.id.btnLogout);
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertEquals("", OpenData.loadUserAuth(home));

		// The server no longer knows the session.
		String v = "{'MTI':'2200','PAN':'11000','PC':'310000','SS':'" + session + "'}";
		Host.waitFor(() -> balanceAnswer(url, v).equals("0011"));
		Host.waitFor(() -> OpenData.loadDataURL(home).equals(""));
		// Login stays on its screen.
		Login page = Robolectric.buildActivity(Login.class, login).setup().get();
		// A null next started activity shows that Login, opened after logout, does not move on to
		// another page by itself.
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	private static String balanceAnswer(String url, String v) {
		try {
			// Any failure becomes an AssertionError, because the waitFor lambda cannot throw
			// checked exceptions.
			return new JSONObject(new HttpRequest(url, Collections.singletonMap("v", v), 2).sendRequest()).getString("RC");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void berandaRefreshShowsTheNewBalanceAndOpensTheHistory() throws Exception {
		Home home = Host.home();
		Host.click(home, R.id.btnBeranda);
		Activity beranda = Host.page(home);
		// The stored balance shows at once, before the fresh inquiry answer arrives.
		assertEquals("1.500.000", Host.text(beranda, R.id.txtSaldo));
		// The balance asked for on opening has arrived.
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		// Changes the balance on the server only, so the new value can reach the page only through
		// the refresh.
		process.backend.setBalance("demo", "1250000");
		Host.click(beranda, R.id.btnRefresh);
		Host.waitFor(() -> Host.text(beranda, R.id.txtSaldo).equals("1.250.000"));

		Host.click(beranda, R.id.btnLaporan);
		assertTrue(Host.page(home) instanceof ListTransaksi);
		// Its settings popup offers its settings.
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnSettings).getVisibility());
		Host.click(home, R.id.btnSettings);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(home.getString(R.string.pengaturan), ((TextView) popup.getContentView().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void pointsShowTheMonthsPointsOpenTheProgrammeAndBackReturnsToBeranda() {
		Home home = Host.home();
		Host.click(home, R.id.btnBeranda);
		Activity beranda = Host.page(home);
		Host.tap(beranda, R.string.detilpoinreward);
		Activity points = Host.page(home);
		assertTrue(points instanceof PoinDetail);
		// Point totals are shown with dots as thousands separators, for example 2440 as "2.440".
		Host.waitFor(() -> Host.text(points, R.id.txtPointRewardTotalSaatIni).equals("2.440"));
		assertEquals("850", Host.text(points, R.id.txtPointRewardAnda));
		assertEquals("340", Host.text(points, R.id.txtPointRewardLevel1));
		assertEquals("1.250", Host.text(points, R.id.txtPointRewardBulanLalu));
		// The month label is the current month's English name with a leading space, computed at
		// run time so the test holds in any month.
		assertEquals(" " + new SimpleDateFormat("MMMM", Locale.ENGLISH).format(new Date()),
				Host.text(points, R.id.txtBulanPoinReward));

		Host.click(points, R.id.txtLinkInfoPoin);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.rewards.example/point-reward-program/", view.getDataString());

		// Back from PoinDetail returns to Beranda, the page it was opened from.
		points.onBackPressed();
		assertTrue(Host.page(home) instanceof Beranda);
	}
}
