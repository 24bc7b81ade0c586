/*
 * Checks SocialShareSender's two share calls by reading back the chooser they start on a
 * UnityPlayerActivity. installShareApps makes three packages look like share apps, and it is also
 * used by UnityExample. chooserTargets gathers every target of the chooser and checks what both
 * calls put in each send: action, subject, text, the read-grant flag, and exactly the chat and
 * mail apps, with com.android.bluetooth left out. The targets are then handed back for the file or
 * text checks.
 */
package com.jalrito.hea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialShareSenderTest {

    private Activity activity;

    @Before
    public void launchGameWithShareApps() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        installShareApps(activity, "com.example.chat", "com.example.mail", "com.android.bluetooth");
    }

    /** Installs apps whose activity takes any ACTION_SEND, as share apps on a phone do. */
    static void installShareApps(Activity activity, String... apps) throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        for (String app : apps) {
            // Each app gets one activity named after its package, so chooserTargets can tell
            // targets apart by package name.
            ComponentName share = new ComponentName(app, app + ".ShareActivity");
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("*/*");
            // The activity is registered first, because the filter is attached to an activity the
            // package manager already knows.
            packages.addActivityIfNotPresent(share);
            packages.addIntentFilterForActivity(share, filter);
        }
    }

    @Test
    public void shareSendsTheImageToEachAppButTheBlacklisted() throws Exception {
        File image = new File(activity.getFilesDir(), "shot.png");
        image.createNewFile();

        SocialShareSender.Share("Score", "I scored 10", image.getPath(), "");

        for (Intent send : chooserTargets()) {
            assertEquals("image/*", send.getType());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // Apps get a content URI instead of the file path; together with
            // FLAG_GRANT_READ_URI_PERMISSION, checked in chooserTargets, this lets them read the
            // image.
            assertEquals("content://com.jalrito.hea.fileprovider/files/shot.png", stream.toString());
        }
    }

    @Test
    public void shareWithoutFileSendsTheTextToEachAppButTheBlacklisted() {
        SocialShareSender.ShareWithoutFile("Score", "I scored 10", "");

        for (Intent send : chooserTargets()) {
            // Without a file the sends are plain text, but chooserTargets still requires the
            // subject, the text and the read-grant flag.
            assertEquals("text/plain", send.getType());
        }
    }

    /** The chooser's targets, each checked for what both shares put in every send. */
    private List<Intent> chooserTargets() {
        // getNextStartedActivity takes the one chooser that the share call started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<Intent> targets = new ArrayList<>();
        // The chooser holds one target as EXTRA_INTENT and the others as EXTRA_INITIAL_INTENTS, so
        // both are gathered into a single list.
        targets.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.add((Intent) initial);
        }
        List<String> apps = new ArrayList<>();
        for (Intent send : targets) {
            // Each target must name an explicit component, and its package tells which app the
            // send goes to.
            apps.add(send.getComponent().getPackageName());
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("I scored 10", send.getStringExtra(Intent.EXTRA_TEXT));
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        assertEquals(2, apps.size());
        // Example: with chat, mail and bluetooth installed there must be exactly two targets, chat
        // and mail, in any order. Both a duplicate and a missing app fail either the size check or
        // the set comparison.
        assertEquals(new HashSet<>(Arrays.asList("com.example.chat", "com.example.mail")), new HashSet<>(apps));
        return targets;
    }
}
