// Stand-in for the support library's permission check, under the name that the app's build gave it.
package android.support.v4.a;

import android.content.Context;
import android.os.Process;

public final class a_2 {
    /** The permission's state for this process: PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
