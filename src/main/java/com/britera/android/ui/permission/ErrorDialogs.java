/*
 * Shows a plain alert dialog with an error type's message and one OK button whose null listener
 * only dismisses it.
 */
package com.britera.android.ui.permission;

import android.app.Activity;
import android.app.AlertDialog;

public final class ErrorDialogs {
    public static void showError(Activity activity, ErrorType type) {
        new AlertDialog.Builder(activity)
                .setMessage(type.message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
