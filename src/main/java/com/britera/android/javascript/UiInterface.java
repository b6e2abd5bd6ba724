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
    public final boolean setAppBackgroundColor(String value) {
        Activity activity = this.activity;

        try {
            final String webViewBackgroundColor = value;
            final int webViewBackgroundIntColor = Color.parseColor(webViewBackgroundColor);

            activity.runOnUiThread(new ApplyWebViewBackground(value, activity, webViewBackgroundIntColor));
        } catch (IllegalArgumentException e) {

        }

        return true;
    }

    @JavascriptInterface
    public final boolean setAppBarColor(String value1, String value2) {
        if(Build.VERSION.SDK_INT >= 21) {
            Activity activity = this.activity;

            try {
                final String appBackgroundColor = value1;
                final int appBackgroundIntColor = Color.parseColor(appBackgroundColor);

                final String appForegroundColor = value2;
                final int appForegroundIntColor = Color.parseColor(appForegroundColor);

                activity.runOnUiThread(new ApplyBarColors(value1, activity, appBackgroundIntColor, value2, appForegroundIntColor));
            } catch (IllegalArgumentException e) {
                Log.e("Britera Utils", "Set app bar color exception", e);

                activity.runOnUiThread(new ApplyDefaultBarColors(value1, activity, value2));
            }
        }

        return true;
    }

    @JavascriptInterface
    public final boolean setAppBarDisplay(boolean displayStatusBar, boolean darkStatusBarItem) {
        if(Build.VERSION.SDK_INT >= 14) {
            Activity activity = this.activity;
            activity.runOnUiThread(new ApplySystemUiFlags(displayStatusBar, activity, darkStatusBarItem));
        }

        return true;
    }
}
