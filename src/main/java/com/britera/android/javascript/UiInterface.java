/*
 * Lets the page change the background and the system bar colours and visibility. JavaScript
 * interface methods run on a bridge thread rather than the main thread. So each method parses its
 * arguments there and posts an Apply runnable to the activity's UI thread. Every method reports
 * true to the page whatever happened.
 */
package com.britera.android.javascript;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.britera.android.utils.ApplyBarColors;
import com.britera.android.utils.ApplyDefaultBarColors;
import com.britera.android.utils.ApplySystemUiFlags;
import com.britera.android.utils.ApplyWebViewBackground;

public final class UiInterface {
    private Activity activity;

    UiInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final boolean displayAppBackgroundImage(boolean display) {
        return true;
    }

    @JavascriptInterface
    public final boolean setAppBackgroundColor(String webViewBackgroundColor) {
        try {
            // Color.parseColor accepts forms such as #RRGGBB or a colour name and throws
            // IllegalArgumentException otherwise; an unparseable value is silently ignored and the
            // background is left unchanged.
            final int webViewBackgroundIntColor = Color.parseColor(webViewBackgroundColor);

            activity.runOnUiThread(new ApplyWebViewBackground(webViewBackgroundColor, activity, webViewBackgroundIntColor));
        } catch (IllegalArgumentException e) {

        }

        return true;
    }

    @JavascriptInterface
    public final boolean setAppBarColor(String statusBarColor, String navigationBarColor) {
        // Bar colours need API 21; below that the call does nothing but return true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                final int statusBarIntColor = Color.parseColor(statusBarColor);

                final int navigationBarIntColor = Color.parseColor(navigationBarColor);

                activity.runOnUiThread(new ApplyBarColors(statusBarColor, activity, statusBarIntColor, navigationBarColor, navigationBarIntColor));
            } catch (IllegalArgumentException e) {
                // If either colour fails to parse, both bars fall back to ApplyDefaultBarColors,
                // which receives the raw strings instead of parsed ints.
                Log.e("Britera Utils", "Set app bar color exception", e);

                activity.runOnUiThread(new ApplyDefaultBarColors(statusBarColor, activity, navigationBarColor));
            }
        }

        return true;
    }

    @JavascriptInterface
    public final boolean setAppBarDisplay(boolean displayStatusBar, boolean displayNavigationBar) {
        // System UI flags need API 14; on older versions both booleans are ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            activity.runOnUiThread(new ApplySystemUiFlags(displayStatusBar, activity, displayNavigationBar));
        }

        return true;
    }
}
