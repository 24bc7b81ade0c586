/*
 * Drives the static AndroidPermissionChecker calls the way the game does, on a fresh
 * UnityPlayerActivity that launchGame builds before each test, and checks each result against the
 * Robolectric phone's state. The request tests share requestAndAnswer, which plays the system
 * permission dialog. It lets the request run, answers the dialog through the activity's result
 * path, and returns the last message sent to Unity, which the UnityPlayer stub logs under the
 * "Unity" tag.
 */
package com.jalrito.hea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionCheckerTest {

    private Activity activity;

    @Before
    public void launchGame() {
        // setup() takes the activity through create, start and resume, so its onCreate has already
        // made it UnityPlayer.currentActivity before any test body runs.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void checkIsTrueOnceCameraIsGranted() {
        // A Robolectric application starts with no runtime permissions granted, so check() must be
        // false until CAMERA is granted.
        assertFalse(AndroidPermissionChecker.check());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(AndroidPermissionChecker.check());
    }

    @Test
    public void shouldExplanationShowFollowsTheActivity() {
        assertFalse(AndroidPermissionChecker.shouldExplanationShow());
        // Activity.shouldShowRequestPermissionRationale asks the package manager, whose shadow
        // answers false for every permission until this setting is made.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertTrue(AndroidPermissionChecker.shouldExplanationShow());
    }

    @Test
    public void requestSendsGrantedMessageAndRemovesItsFragment() {
        assertEquals("Cam.OnAnswer(yes)", requestAndAnswer(PackageManager.PERMISSION_GRANTED));
        // No fragment may remain once the answer is delivered, so the fragment the request added
        // must be removed after use.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requestSendsDeniedMessageForDenialAndForEmptyAnswer() {
        assertEquals("Cam.OnAnswer(no)", requestAndAnswer(PackageManager.PERMISSION_DENIED));
        // With no results the names array is empty too, so this is an answer with no entries at
        // all, and it must still produce the denied string.
        assertEquals("Cam.OnAnswer(no)", requestAndAnswer());
    }

    @Test
    public void redirectOpensThisAppsSettings() {
        AndroidPermissionChecker.redirect();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI names this app's own package, so the settings screen opens on this app's
        // details.
        assertEquals("package:com.jalrito.hea", started.getDataString());
    }

    /** Runs request() as the game does, answers the permission dialog, and returns the last Unity message. */
    private String requestAndAnswer(int... results) {
        AndroidPermissionChecker.request("Cam", "OnAnswer", "yes", "no");
        // Idling the main looper runs the work that request() left queued there; the dialog's
        // intent can only be read after that.
        shadowOf(Looper.getMainLooper()).idle();
        // requestPermissions starts the system dialog as an activity for a result, and the names
        // it asks for travel in EXTRA_REQUEST_PERMISSIONS_NAMES.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Manifest.permission.CAMERA,
                asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // Example: requestAndAnswer(PERMISSION_GRANTED) answers with names [CAMERA] and results
        // [0], while requestAndAnswer() answers with two empty arrays.
        String[] names = results.length == 0 ? new String[0] : new String[]{ Manifest.permission.CAMERA };
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // receiveResult finds the pending request by its intent and delivers the answer as Android
        // would, ending in onRequestPermissionsResult.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        // The last entry is taken because one test may run several requests and their messages
        // pile up. If no message was logged, get(-1) throws and the test fails.
        return messages.get(messages.size() - 1).msg;
    }
}
