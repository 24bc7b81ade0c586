/*
 * Checks LocalNotificationReceiver's static Schedule and Clear against Robolectric's alarm and
 * notification managers on a fresh UnityPlayerActivity. Schedule is expected to leave exactly one
 * wake-up alarm. fire() plays the system firing that alarm: it sends the alarm's PendingIntent,
 * runs the main looper, and reads the single notification back. The tests pin down four things:
 * the delay is in seconds, a later Schedule replaces the earlier one together with its text, the
 * notification opens the game, and Clear removes both posted notifications and the pending alarm.
 */
package com.jalrito.hea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {

    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void launchGame() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Shadows of the activity's alarm and notification managers let the tests list what was
        // scheduled and posted.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void scheduleSetsOneWakeUpAlarmSecondsAhead() {
        long before = System.currentTimeMillis();
        LocalNotificationReceiver.Schedule("Tea time", "Your tea is ready", 90);
        long after = System.currentTimeMillis();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        long at = scheduled.get(0).getTriggerAtMs();
        // Schedule reads the clock itself, so the trigger is bracketed by the clock before and
        // after the call. Example: a call at 1,000,000 ms with 90 seconds must trigger between
        // 1,090,000 ms and 1,090,000 ms plus the call's own duration.
        assertTrue(at >= before + 90000 && at <= after + 90000);
    }

    @Test
    public void firedAlarmPostsTheNotificationThatOpensTheGame() throws Exception {
        LocalNotificationReceiver.Schedule("Tea time", "Your tea is ready", 90);
        Notification posted = fire();

        assertEquals("Tea time", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your tea is ready", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        int icon = activity.getResources().getIdentifier("notify_icon_small", "drawable", activity.getPackageName());
        // getIdentifier returns 0 for a missing resource, so this check first proves the drawable
        // exists; without it, a missing icon would be compared as 0.
        assertNotEquals(0, icon);
        assertEquals(icon, posted.getSmallIcon().getResId());
        // The shadow unwraps the content PendingIntent to its saved intent, which must start
        // UnityPlayerActivity, so tapping the notification opens the game.
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void laterScheduleReplacesAlarmWithItsOwnText() throws Exception {
        LocalNotificationReceiver.Schedule("Tea time", "Your tea is ready", 90);
        LocalNotificationReceiver.Schedule("Daily bonus", "Come back for coins", 30);

        // A single alarm after two Schedule calls means the second replaces the first rather than
        // adding to it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Notification posted = fire();
        // The fired notification must carry the second call's title and text, not the first's, so
        // the replacing alarm brings its own text.
        assertEquals("Daily bonus", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back for coins", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void clearRemovesShownNotificationsAndPendingAlarm() throws Exception {
        LocalNotificationReceiver.Schedule("Tea time", "Your tea is ready", 90);
        fire();
        // At this point one notification is already shown and a new alarm is pending, so one Clear
        // call is tested on both at once.
        LocalNotificationReceiver.Schedule("Daily bonus", "Come back for coins", 30);

        LocalNotificationReceiver.Clear();

        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** Fires the one scheduled alarm as the system would, and returns the notification it posted. */
    private Notification fire() throws Exception {
        // getNextScheduledAlarm takes the alarm out of the shadow's list, and send() delivers its
        // intent as the system would at the trigger time.
        alarms.getNextScheduledAlarm().operation.send();
        // The broadcast is delivered on the main looper, so the notification exists only after the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = notifications.getAllNotifications();
        // Exactly one notification is expected, so posting twice for one alarm, or not at all,
        // fails here.
        assertEquals(1, posted.size());
        return posted.get(0);
    }
}
