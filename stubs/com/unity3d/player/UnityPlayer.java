// A plain stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it holds only the
// members that the plug-in calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** The game's running activity; UnityPlayerActivity sets it in onCreate. */
    public static Activity currentActivity;

    /** The engine would hand the message to that game object's method; here it is logged under "Unity". */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
