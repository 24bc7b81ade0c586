/*
 * Opens the system share chooser from Unity's current activity for either an image with text or
 * text alone. Each method builds one ACTION_SEND intent and asks the package manager which
 * activities accept it. It drops those from a fixed package list and pins a copy of the intent to
 * each remaining activity. The first copy becomes the chooser's main intent and the rest are shown
 * as extra choices.
 */
package com.jalrito.hea;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocialShareSender {

    public static void Share(String sub, String text, String imagePath, String option) {
        Intent intent = new Intent();
        Intent chooserIntent = new Intent();
        List<Intent> intents = new ArrayList();
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        // Entries are lowercase and the resolved package name is lowercased before comparing, so
        // the match ignores case: "com.Android.Bluetooth" is excluded as well.
        List<String> blackList = Arrays.asList(new String[]{"com.android.bluetooth", "com.google.android.talk", "com.google.android.apps.maps"});

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, sub);
        intent.putExtra(Intent.EXTRA_TITLE, sub);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The file is exposed as a content URI under this authority; FileProvider throws
        // IllegalArgumentException if the path is not covered by that provider's configured paths.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(UnityPlayer.currentActivity, "com.jalrito.hea.fileprovider", new File(imagePath)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        for (ResolveInfo res : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            // The copy constructor carries over the type, extras and read-URI grant flag, so each
            // target can open the shared stream.
            Intent targeted = new Intent(intent);
            Boolean isBlack = false;
            String packageName = res.activityInfo.packageName;

            packageName = packageName.toLowerCase();
            for (String b : blackList) {
                if (b.equals(packageName)) {
                    isBlack = true;
                }
            }
            if (!isBlack) {
                // Setting the component sends this copy to exactly one resolved activity instead
                // of re-resolving.
                targeted.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intents.add(targeted);
            }
        }

        chooserIntent.setAction(Intent.ACTION_CHOOSER);
        // If no activity resolved or all were excluded, remove(0) throws IndexOutOfBoundsException
        // and no chooser opens.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intents.remove(0));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
        // Request code 0 is passed, so any result comes back to the Unity activity under that
        // code.
        UnityPlayer.currentActivity.startActivityForResult(chooserIntent, 0);
    }


    /**
     * Same targeting and exclusion flow as Share, but with a plain-text type and no stream extra.
     */
    public static void ShareWithoutFile(String sub, String text, String option) {
        Intent intent = new Intent();
        Intent chooserIntent = new Intent();
        List<Intent> intents = new ArrayList();
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        List<String> blackList = Arrays.asList(new String[]{"com.android.bluetooth", "com.google.android.talk", "com.google.android.apps.maps"});

        intent.setType("text/plain");
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, sub);
        intent.putExtra(Intent.EXTRA_TITLE, sub);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        for (ResolveInfo res : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            Intent targeted = new Intent(intent);
            Boolean isBlack = false;
            String packageName = res.activityInfo.packageName;

            packageName = packageName.toLowerCase();
            for (String b : blackList) {
                if (b.equals(packageName)) {
                    isBlack = true;
                }
            }
            if (!isBlack) {
                targeted.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intents.add(targeted);
            }
        }

        chooserIntent.setAction(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intents.remove(0));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
        UnityPlayer.currentActivity.startActivityForResult(chooserIntent, 0);
    }
}
