/*
 * Tests the message alarm that sign-in schedules: firing it runs a receiver that posts the count
 * of recent unread messages as a notification, or posts nothing when there are none. Each test
 * signs a user in, and fireAlarm then fires the next scheduled alarm and idles the main looper, so
 * the assertions see what the receiver did.
 */
package com.app.jbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.app.jbop.db.OpenData;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {
	@Rule
	public final Host.Started process = new Host.Started();

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void unreadMessagesPostTheirCountAndOpeningItShowsHome() throws Exception {
		Host.home();
		fireAlarm();

		// demo has two unread messages and one read in the last month.
		Notification notification = notifications.getNotification(1);
		// The ticker and the content text both carry the count, while the title is fixed.
		assertEquals("2 New Message", notification.tickerText.toString());
		assertEquals("EasyPay", shadowOf(notification).getContentTitle().toString());
		assertEquals("2 New Message", shadowOf(notification).getContentText().toString());
		assertEquals(R.drawable.iconnotif, notification.icon);

		// Sending the content intent starts an activity; its "id" extra matches the notification
		// id 1 read above.
		notification.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("id", 0));
		Home home = Robolectric.buildActivity(Home.class, open).setup().get();
		assertTrue(Host.page(home) instanceof Aplikasi);
	}

	@Test
	public void noUnreadMessageInTheLastMonthPostsNothing() {
		// sari has read her recent message; her unread one is two months old.
		Host.signIn("sari", "rahasia");
		// Clearing endDate first proves that the receiver writes today's date even when it posts
		// nothing.
		BroadcastReceiverMessage.endDate = "";
		fireAlarm();

		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), BroadcastReceiverMessage.endDate);
		assertEquals(0, notifications.size());
	}

	/** Fires the alarm that sign-in set, once the user is stored, and lets the receiver run. */
	private void fireAlarm() {
		Host.waitFor(() -> !OpenData.loadSessionAuth(app).isEmpty());
		// peekNextScheduledAlarm takes the earliest alarm, which here is the one sign-in set.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Idling the main looper makes pending receiver work finish before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
