/*
 * Ties each error that ErrorDialogs can show to its message string resource; NO_VIEWER is the only
 * one.
 */
package com.britera.android.ui.permission;

import com.mes_cameras.app.R;

public enum ErrorType {
    NO_VIEWER(R.string.error_no_viewer);

    /** The message shown to the user. */
    final int message;

    ErrorType(int message) {
        this.message = message;
    }
}
