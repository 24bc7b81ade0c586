/*
 * Lets Unity code check, explain and request the camera runtime permission for the current Unity
 * activity. check reports the current state, and shouldExplanationShow tells whether a rationale
 * is due. The result of request arrives later, sent with UnitySendMessage to the named game object
 * and method. redirect opens the app's system settings page so the user can grant the camera there
 * after a permanent denial.
 */
package com.jalrito.hea;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class AndroidPermissionChecker {

    //*************************************************************
    //! @name Public Static Methods
    //*************************************************************

    //-------------------------------------------------------------------------
    // チェック
    //-------------------------------------------------------------------------
    public static boolean check(){

        // Below API 23 permissions are granted at install time, so the camera is reported as
        // available.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }

        if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.CAMERA) 
            == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    //-------------------------------------------------------------------------
    // 説明文必要
    //-------------------------------------------------------------------------
    public static boolean shouldExplanationShow(){
        // True after the user has denied the camera once without choosing not to be asked again;
        // false before the first request and after a permanent denial.
        return ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, Manifest.permission.CAMERA);
    }

    //-------------------------------------------------------------------------
    // 許可申請
    //-------------------------------------------------------------------------
    public static void request(final String gameObjectName, final String permissionCallbackName, final String permissionGrantedMessage, final String permissionDeniedMessage){

        // A fragment is used because the permission result is delivered to its
        // onRequestPermissionsResult, not to this static method. The four strings are captured for
        // that callback.
        final FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
        Fragment fragment = new Fragment(){

            @Override
            public void onStart() {
                super.onStart();
                // Requesting in onStart means the dialog is shown only once the fragment is
                // attached to the activity.
                requestPermissions(new String[]{ Manifest.permission.CAMERA }, PERMISSION_REQUEST_ID);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

                switch(requestCode){

                    // カメラの許可申請の結果
                    case PERMISSION_REQUEST_ID:

                        // An empty result array, as when the request is interrupted, falls through
                        // to the denied message.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                            // 許可を受けたら送信
                            UnityPlayer.UnitySendMessage(gameObjectName, permissionCallbackName, permissionGrantedMessage);
                            break;
                        }

                        // それ以外のメッセージ通知
                        UnityPlayer.UnitySendMessage(gameObjectName, permissionCallbackName, permissionDeniedMessage);
                        break;
                }

                // The fragment removes itself after reporting, so each request call leaves no
                // fragment attached once its result has arrived.
                FragmentTransaction ft = fm.beginTransaction();

                ft.remove(this);

                ft.commit();                
            }
        };

        FragmentTransaction ft = fm.beginTransaction();

        // Container id 0 adds the fragment without a view. Committing starts its lifecycle and
        // therefore the permission request.
        ft.add(0, fragment);

        ft.commit();
    }

    public static void redirect() {
        Uri packageUri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(packageUri);
        // The result of this activity is not read here, so a later check call shows whether the
        // user granted the camera in settings.
        UnityPlayer.currentActivity.startActivityForResult(intent, 0);
    }

    //*************************************************************
    //! @name Private Static Values
    //*************************************************************
    private static final int PERMISSION_REQUEST_ID = 1000;
}
