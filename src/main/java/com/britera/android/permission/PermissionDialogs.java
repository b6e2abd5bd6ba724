/*
 * Shows a non-cancelable dialog explaining why a permission is needed, with the message chosen by
 * requestCode. Continue asks the system for source.getPermission(). Cancel finishes the activity.
 * The source must be an Activity, because it is cast to one both to build the dialog and to
 * request the permission.
 */
package com.britera.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import com.britera.android.PermissionSource;
import com.britera.android.utils.PermissionHandlerActivity;
import com.mes_cameras.app.R;

public final class PermissionDialogs {
	public static void showPermissionDialog(final PermissionSource source, int requestCode) {
    	// A PermissionSource that is not an Activity makes this cast throw ClassCastException.
    	AlertDialog.Builder builder = new AlertDialog.Builder((Activity) source);
    	// AlertDialog.Builder setters return the same builder, so dialog and builder refer to one
    	// object and create() below includes the buttons set through dialog.
    	AlertDialog.Builder dialog;

        if (requestCode == PermissionType.RECORD_AUDIO) {
                dialog = builder.setCancelable( false ).setMessage(R.string.message_permission_record_audio).setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The request always uses
                        // PermissionHandlerActivity.PERMISSION_REQUEST_CODE rather than
                        // requestCode, so the result arrives under that constant.
                        ActivityCompat.requestPermissions((Activity)source, new String[]{source.getPermission()}, PermissionHandlerActivity.PERMISSION_REQUEST_CODE);
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Declining ends the activity that asked, since it cannot proceed without the
                    // permission.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((Activity)source).finish();
                    }
                });
        } else if (requestCode == PermissionType.WRITE_EXTERNAL_STORAGE) {
                // Same flow as the record-audio branch, but with the storage message.
                dialog = builder.setCancelable( false ).setMessage(R.string.message_permission_write_external_storage).setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActivityCompat.requestPermissions((Activity) source, new String[]{source.getPermission()}, PermissionHandlerActivity.PERMISSION_REQUEST_CODE);
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((Activity) source).finish();
                    }
                });
        }
        // Building from builder picks up whichever message and buttons the matching branch set.
        AlertDialog dlg = builder.create();
        dlg.show();
    }
}
