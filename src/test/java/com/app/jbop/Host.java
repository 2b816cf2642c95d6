package com.app.jbop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.Backend;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.utils.OpenDialog;

import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out, and the user's steps, for the tests and the start.
 */
class Host {

	/**
	 * Starts the app's process: the stand-in server comes up and its address becomes the app's
	 * server URL. The app's static state begins empty, as in a new process.
	 */
	static Backend start() throws Exception {
		// Home starts its pages through LocalActivityManager, where Android 15 asks the package
		// manager whether the page belongs to an SDK sandbox; Robolectric's package manager cannot
		// answer, so that check, which never holds for this app, is switched off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(
				ReflectionHelpers.<FeatureFlags>getStaticField(Flags.class, "FEATURE_FLAGS"));
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);

		// These statics outlive an activity and a test in the same JVM; cleared here, a test does
		// not begin with the user, session or server URL that the test before left.
		Account.username = "";
		Account.setSession("");
		Constant.url = " ";
		OpenDialog.alertIsShow = null;
		Backend backend = Backend.start();
		// Saved only after the server is up, as its address is known only then.
		OpenData.saveDataUrl(RuntimeEnvironment.getApplication(), backend.url());
		return backend;
	}

	/**
	 * Ends the app's process: its timers stop (Home's ad timers stop when Home is destroyed, which
	 * the tests leave out, and in the test JVM they would go on posting requests of a finished test
	 * into the next one), and the requests still running finish and hand on their answers here,
	 * not in the next test, where an answer's dialog would stand in for that test's own.
	 */
	static void end() {
		// This does what Timer.cancel does, for timers whose Timer object the test cannot reach.
		// Under the queue's lock, no new task may be scheduled and the queue is emptied. notify
		// wakes the thread from its wait, so it finds the queue empty and ends. A later schedule
		// on such a timer throws IllegalStateException.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// TimerThread is not public, so it is found by its class name.
			if (!thread.getClass().getName().equals("java.util.TimerThread"))
				continue;
			Object queue = ReflectionHelpers.getField(thread, "queue");
			synchronized (queue) {
				ReflectionHelpers.setField(thread, "newTasksMayBeScheduled", false);
				ReflectionHelpers.callInstanceMethod(queue, "clear");
				queue.notify();
			}
		}
		// Settled after the timers stop, so no timer starts a request once the executors read
		// idle.
		settle();
	}

	/** Runs the main looper until the app's requests have finished and handed on their answers. */
	static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The serial executor, which AsyncTask.execute uses, keeps mActive set while it has a task
		// waiting or running, even when the pool reads idle for a moment between two of them. The
		// main looper is read last, so an answer a task posted before it ended is already queued
		// there.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
				&& ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * Taps the page's Pay button and confirms, while the server holds the payment back and will
	 * answer it as pending (0068); once it has come, cancels the progress dialog, as a tap outside
	 * it does, then lets the server answer and waits for the app's requests to finish. Returns the
	 * message that the page then shows for that answer ("" for none), after tapping its OK.
	 */
	static String cancelPayment(Backend backend, Activity page, Runnable confirm) {
		backend.failNextPayment("0068");
		// Held before the tap, so the answer cannot come before the dialog is cancelled.
		backend.hold();
		click(page, R.id.btnBayar);
		confirm.run();
		// Cancelled only once the server has the payment, so the dialog cancelled is the one shown
		// during the request.
		backend.awaitHeldPayment();
		ShadowDialog.getLatestDialog().cancel();
		// The cancel's listeners run before the release, so the app has taken the cancel before
		// the answer reaches it.
		shadowOf(Looper.getMainLooper()).idle();
		backend.release();
		settle();
		String shown = dialogText();
		// A message dialog stays open until its OK is tapped; "" means none shows.
		if (!shown.isEmpty())
			tapYes();
		return shown;
	}

	/**
	 * A test's rule: the app's process starts before the test; after it, the process ends and its
	 * server stops.
	 */
	static class Started extends ExternalResource {
		Backend backend;

		@Override
		protected void before() throws Exception {
			backend = start();
		}

		@Override
		protected void after() {
			// Ended before the server stops, so requests still running get their answers rather
			// than a broken connection.
			end();
			backend.stop();
		}
	}

	/** Opens Login, types the user and password and taps the sign-in button. */
	static Login signIn(String user, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.txtUsername)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		ViewGroup root = (ViewGroup) login.findViewById(R.id.loginRootView);
		// CheckBox is a Button too, so it is left out; every other Button directly under the root
		// is tapped.
		for (int i = 0; i < root.getChildCount(); i++) {
			View view = root.getChildAt(i);
			if (view instanceof Button && !(view instanceof CheckBox))
				view.performClick();
		}
		// A refused sign-in leaves Login open with a message; an accepted one finishes it.
		waitFor(() -> login.isFinishing() || dialogText().length() > 0);
		return login;
	}

	/**
	 * Signs in as demo and opens Home as Login starts it; the balance dialog that Aplikasi shows
	 * once per sign-in is closed.
	 */
	static Home home() {
		return home("demo", "rahasia");
	}

	/** The page that Home shows now. */
	static Activity page(Home home) {
		return home.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the view, as the user does, and lets the main looper run what follows. */
	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the activity's view. */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the view's child view, as a list row shows it. */
	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Types the text into the activity's field. */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the Yes (OK) button of the latest dialog. */
	static void tapYes() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Message of the latest message dialog (a BounceDialog) while it shows, or "". */
	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.btnYes) == null)
			return "";
		return ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString();
	}

	/** Runs the main looper until the condition holds; the app's requests run on other threads. */
	static void waitFor(BooleanSupplier condition) {
		// A condition still false after 30 s (30000 ms) fails the test rather than hanging it.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Idled before each check, so answers posted by other threads run; the 20 ms sleep
			// gives those threads time.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps the shown view of the activity that has this text (for buttons without an id). */
	static void tap(Activity activity, String text) {
		if (!tap(activity.getWindow().getDecorView(), text))
			throw new AssertionError("nothing shows " + text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean tap(View view, String text) {
		// Buttons are TextViews, so both count. isShown needs every ancestor visible, so a hidden
		// view with the same text is not tapped. The first match in depth-first order wins.
		if (view instanceof TextView && view.isShown() && view.isClickable()
				&& ((TextView) view).getText().toString().equals(text)) {
			view.performClick();
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (tap(((ViewGroup) view).getChildAt(i), text))
				return true;
		}
		return false;
	}

	/** The list's row at the position, as its adapter makes it for the screen. */
	static View row(ListView list, int position) {
		// A null convertView makes a new row on each call, so this is not the view on screen, and
		// changes to it do not reach the list.
		return list.getAdapter().getView(position, null, list);
	}
	/** Taps the shown view of the activity that has the text of this string resource. */
	static void tap(Activity activity, int text) {
		tap(activity, activity.getString(text));
	}

	/** Picks the item of the latest list dialog. */
	static void pick(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the item of the latest popup menu (Home's settings) that has the text of this string resource. */
	static void tapMenu(int text) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The latest popup can be one already dismissed.
		if (!popup.isShowing())
			throw new AssertionError("no popup menu shows");
		View menu = popup.getContentView();
		ViewGroup tracks = (ViewGroup) menu.findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++) {
			View item = tracks.getChildAt(i);
			// The string is read from the menu's own context, so it follows the language the menu
			// shows in.
			if (((TextView) item.findViewById(R.id.title)).getText().toString().equals(menu.getContext().getString(text))) {
				item.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + menu.getContext().getString(text));
	}

	/** Signs in as the user and opens Home as Login starts it, with the balance dialog closed. */
	static Home home(String user, String password) {
		Login login = signIn(user, password);
		// Home is built from the Intent that Login started, so it gets what Login put in it.
		Home home = Robolectric.buildActivity(Home.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// The balance comes by a request off the main thread, so its dialog shows only some time
		// after Home is set up.
		waitFor(() -> dialogText().length() > 0);
		tapYes();
		return home;
	}

	/**
	 * Bluetooth is on and a printer, Printer A, is paired with the phone; given its format bytes
	 * (pre, post) it is also demo's default printer, saved as ProfileBluetooth saves it.
	 */
	static BluetoothDevice printer(String... format) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(printer).setName("Printer A");
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(printer)));
		// Any other count of format values only pairs the printer.
		if (format.length == 2)
			OpenData.saveDataBluetooth(RuntimeEnvironment.getApplication(), printer.getAddress(), "demo", format[0], format[1]);
		return printer;
	}

	/** What the app wrote to the printer's socket, up to its closing. */
	static String printed(BluetoothDevice printer) throws IOException {
		// Robolectric's devices share one socket: the one the app connected to.
		PipedInputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID()))
				.getOutputStreamSink();
		// Waits only for the first byte; readAllBytes then blocks until the app closes its end.
		waitFor(() -> {
			try {
				return sink.available() > 0;
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		// ISO-8859-1 maps each byte to one char, so printer control bytes come through unchanged.
		return new String(sink.readAllBytes(), StandardCharsets.ISO_8859_1);
	}
}
