// Stand-in for the support library's ResourcesCompat, with the one member that the app calls.
package android.support.v4.content.res;

import android.content.res.Resources;

public final class ResourcesCompat {
    /** The colour of the resource id, in the theme. */
    public static int a(Resources resources, int id, Resources.Theme theme) {
        return resources.getColor(id, theme);
    }
}
