/*
 * Runs every plug-in call once, in sequence, on a single Robolectric activity, and prints what
 * each returns or starts instead of asserting it. The phone setup and the way each call is driven
 * follow the three test classes, whose assertions tell what the printed lines should show. The
 * "Unity" messages reach the output only because ShadowLog.stream is set at the start. Each later
 * call to a getNext or peekNext method reads the next recorded start or alarm, so the steps only
 * print what they are labelled with when run in this order.
 */
package com.jalrito.hea;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/**
 * The start: plays the game's part. Unity launches UnityPlayerActivity and a script calls the
 * plug-in's static methods; this does the same on a Robolectric phone and prints what comes back.
 * Run it with: mvn -B -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void playTheGame() throws Exception {
        // Set before the activity is built, so all log output from setup onward, including the
        // "Unity" messages, goes to standard output.
        ShadowLog.stream = System.out;
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // The phone: two share apps, one of them blacklisted, and a screenshot under the files dir.
        SocialShareSenderTest.installShareApps(game, "com.example.chat", "com.android.bluetooth");
        // As in SocialShareSenderTest, the screenshot is placed under getFilesDir and created
        // empty, so Share can offer it as a content URI.
        File screenshot = new File(game.getFilesDir(), "screenshot.png");
        screenshot.createNewFile();

        // Nothing is granted yet, so this is expected to print false, as shouldExplanationShow()
        // is on the next line, since no rationale has been set.
        System.out.println("check() = " + AndroidPermissionChecker.check());
        System.out.println("shouldExplanationShow() = " + AndroidPermissionChecker.shouldExplanationShow());

        AndroidPermissionChecker.request("Cam", "OnAnswer", "granted", "denied");
        // Idling runs the request's queued work, after which the dialog has been started and can
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult dialog = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("request() asks: " + dialog.intent);
        // The player taps "Allow".
        shadowOf(game).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{ Manifest.permission.CAMERA })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{ PackageManager.PERMISSION_GRANTED }));
        // Idling again delivers the answer; the "granted" message is then logged under "Unity" and
        // printed through ShadowLog.stream.
        shadowOf(Looper.getMainLooper()).idle();

        AndroidPermissionChecker.redirect();
        Intent settings = shadowOf(game).getNextStartedActivity();
        // Prints the settings action and the package: URI that redirect() points at.
        System.out.println("redirect() starts: " + settings.getAction() + " " + settings.getDataString());

        LocalNotificationReceiver.Schedule("Tea time", "Your tea is ready", 90);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        // peekNextScheduledAlarm leaves the alarm in the shadow's list, unlike
        // getNextScheduledAlarm in the receiver test.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Date prints the trigger time, about 90 seconds after the run began, in the JVM's time
        // zone.
        System.out.println("Schedule() sets an alarm for " + new Date(alarm.getTriggerAtMs()));
        // Sending the alarm's PendingIntent and idling the main looper is how the system's firing
        // is played, so the notification exists afterwards.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            System.out.println("onReceive() posts: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        LocalNotificationReceiver.Clear();
        // Expected to print 0 notifications and 0 alarms, since LocalNotificationReceiverTest
        // shows that Clear removes both.
        System.out.println("Clear() leaves " + shadowOf(notifications).getAllNotifications().size()
                + " notifications and " + alarms.getScheduledAlarms().size() + " alarms");

        // With com.android.bluetooth blacklisted, only com.example.chat is expected to remain as a
        // target.
        SocialShareSender.Share("My score", "I scored 10 points!", screenshot.getPath(), "");
        Intent send = printChooser("Share()", shadowOf(game).getNextStartedActivity());
        // Prints the content URI made from the screenshot's path.
        System.out.println("  with stream " + send.getParcelableExtra(Intent.EXTRA_STREAM));
        SocialShareSender.ShareWithoutFile("My score", "I scored 10 points!", "");
        printChooser("ShareWithoutFile()", shadowOf(game).getNextStartedActivity());
    }

    /** Prints the chooser's targets and returns its main one. */
    private static Intent printChooser(String call, Intent chooser) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // If the chooser has no initial intents, Arrays.toString prints "null" instead of
        // throwing.
        System.out.println(call + " opens a chooser for " + send + ", more targets: "
                + Arrays.toString(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)));
        return send;
    }
}
