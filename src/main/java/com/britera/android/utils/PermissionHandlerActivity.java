/*
 * Asks for one runtime permission through a short-lived activity and reports the answer to a
 * callback. requestPermission stores the permission and callback in static fields, then either
 * calls onGranted at once or starts this activity. Its onCreate reads those fields and shows a
 * rationale dialog or the system request; the result handler then calls the callback and finishes.
 */
package com.britera.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.britera.android.PermissionSource;
import com.britera.android.permission.PermissionDialogs;
import com.britera.android.permission.PermissionType;

/**
 * The activity to trigger permission dialog
 */

public class PermissionHandlerActivity extends Activity implements PermissionSource {

    /**
     * Static so the launched activity can read what the last requestPermission call stored; a
     * newer call overwrites them.
     */
    static String permission;
    static PermissionCallback callback;

    public static final int PERMISSION_REQUEST_CODE = 1;

    public PermissionHandlerActivity(){

    }

    /**
     * Utility function to start permission Activity and to wait for the user's answer to contents.
     * @param permission The type of permission for which to ask.
     */
    public static void requestPermission(Activity activity, String permission, PermissionCallback callback){
        PermissionHandlerActivity.permission = permission;
        PermissionHandlerActivity.callback = callback;

        // When the permission is already held, onGranted runs synchronously on the caller's thread
        // and no activity starts.
        if(ContextCompat.checkSelfPermission(activity, PermissionHandlerActivity.permission) != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(
                    activity,
                    PermissionHandlerActivity.class
            );
            activity.startActivity(intent);
        } else
            PermissionHandlerActivity.callback.onGranted();
    }

    @Override
    public final String getPermission(){
        return PermissionHandlerActivity.permission;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Guards against this activity being launched without requestPermission having set both
        // fields.
        if(PermissionHandlerActivity.permission == null || callback == null){
            Log.e("Permission", "Unspecified permission or callback");
            finish();
        } else {
            // For these two permissions a rationale dialog is shown and the method returns without
            // requesting. Any other permission falls through to the system request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, PermissionHandlerActivity.permission)){
                switch (PermissionHandlerActivity.permission){

                    case Manifest.permission.WRITE_EXTERNAL_STORAGE :
                        PermissionDialogs.showPermissionDialog(this, PermissionType.WRITE_EXTERNAL_STORAGE);
                        return;

                    case Manifest.permission.RECORD_AUDIO :
                        PermissionDialogs.showPermissionDialog(this, PermissionType.RECORD_AUDIO);
                        return;
                }
            }
            ActivityCompat.requestPermissions(
                    this, new String[]{PermissionHandlerActivity.permission}, PERMISSION_REQUEST_CODE
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    callback.onGranted();
                else
                    callback.onDenied();
        }
        // The activity finishes after every result, whatever the request code.
        finish();
    }
}
