/*
 * Schedules one delayed local notification through AlarmManager and shows it when the alarm
 * broadcast arrives. Schedule and Clear both build the alarm's PendingIntent from one request code
 * stored in the activity's private preferences. A new Schedule therefore replaces any pending
 * alarm instead of adding another, and Clear cancels it. When the broadcast fires, onReceive
 * builds a notification from the title, description and id extras, and tapping it opens the Unity
 * player activity.
 */
package com.jalrito.hea;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;

import com.unity3d.player.UnityPlayer;

public class LocalNotificationReceiver extends BroadcastReceiver {

    //*********************************************************************
    //! @name Constants
    //*********************************************************************

    private static final String TITLE = "TITLE";
    private static final String DESCRIPTION = "DESCRIPTION";
    private static final String ID = "ID";
    /**
     * Preference key for the request code shared by Schedule and Clear, which also becomes the
     * notification id.
     */
    private static final String ALARM_SAVE_KEY = "com.jalrito.hea.notification-alarm-id";

    //*********************************************************************
    //! @name External Methods
    //*********************************************************************
    
    public static void Schedule(String title, String description, int seconds) {

        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, LocalNotificationReceiver.class);
        // Reuses the stored id, or creates one on first use, so the alarm set here matches the
        // PendingIntent that Clear cancels.
        int id = getNotificationIdentifier();

        intent.putExtra(TITLE, title);
        intent.putExtra(DESCRIPTION, description);
        intent.putExtra(ID, id);
        
        // seconds * 1000L is computed as a long, so large delays don't overflow int; for example,
        // 90 seconds fires 90000 ms from now. FLAG_UPDATE_CURRENT puts the new extras into a
        // PendingIntent that already exists for this id.
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + (seconds * 1000L),
            PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        );           
    }
    
    public static void Clear() {

        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager)activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        Intent intent = new Intent(activity, LocalNotificationReceiver.class);
        // The id is read before the key is removed below, so the cancel uses the same request code
        // as the scheduled alarm.
        int id = getNotificationIdentifier();

        // Removing the key makes the next Schedule pick a fresh random id.
        if (sharedPreferences.contains(ALARM_SAVE_KEY)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(ALARM_SAVE_KEY);
            editor.commit();
        }

        // Dismisses every notification the app is showing, not only the one from this receiver.
        notificationManager.cancelAll();
        alarmManager.cancel(PendingIntent.getBroadcast(activity, id, intent, 0));
    }

    //*********************************************************************
    //! @name BroadcastReceiver Methods (Override)
    //*********************************************************************    
    @Override
    public void onReceive(Context context, Intent intent){

        // Defaults to 0 when the extra is missing, and 0 is then used as the notification id.
        int id = intent.getIntExtra(ID, 0);
        String title = intent.getStringExtra(TITLE);
        String description = intent.getStringExtra(DESCRIPTION);
        Resources resources = context.getResources();
        PendingIntent contentIntent;
        NotificationManager notificationManager;
        Class<?> unity;

        try {
            // The tap target is looked up by class name. If it can't be found, no notification is
            // shown.
            unity = context.getClassLoader().loadClass("com.unity3d.player.UnityPlayerActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        
        Intent startActivityIntent = new Intent(context, unity);
        contentIntent = PendingIntent.getActivity(context, 0, startActivityIntent, 0);

        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentIntent(contentIntent);
        builder.setWhen(System.currentTimeMillis());
        // Tapping the notification removes it as well as launching the activity.
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(description);
        // The small icon is looked up at runtime by its drawable name in the app's package.
        builder.setSmallIcon(resources.getIdentifier("notify_icon_small", "drawable", context.getPackageName()));
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Vibration pattern: wait 1000 ms, then vibrate for 1000 ms.
        builder.setVibrate(new long[]{1000, 1000});

        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        notificationManager.notify(id, builder.build());
    }

    //*********************************************************************
    //! @name Private Methods
    //*********************************************************************

    private static int getNotificationIdentifier() {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences.contains(ALARM_SAVE_KEY) == false) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Math.random() lies in [0,1), so this gives 1 to 10000; for example, 0.12345 gives
            // 1234 + 1 = 1235.
            int randomId = (int)(Math.random() * 10000) + 1;

            editor.putInt(ALARM_SAVE_KEY, randomId);
            editor.commit();
        }

        return sharedPreferences.getInt(ALARM_SAVE_KEY, 0);
    }
}
