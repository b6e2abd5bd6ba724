// Stand-in for the support library's activity helpers for permissions, under the name that the app's
// build gave them.
package android.support.v4.app;

import android.app.Activity;

public final class a {
    /** Whether Android says to explain the permission before asking for it. */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Asks Android for the permissions; the answer reaches onRequestPermissionsResult with code 1. */
    public static void a(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 1);
    }
}
