/*
 * Builds one system UI visibility mask from the two visibility choices and applies it to the
 * window's decor view when run. On releases older than Jelly Bean it hides the status bar with the
 * window fullscreen flag instead.
 */
package com.britera.android.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public final class ApplySystemUiFlags implements Runnable{
    final boolean statusBarVisible, navigationVisible;
    final Activity activity;

    public ApplySystemUiFlags(boolean statusBarVisible, Activity activity, boolean navigationVisible){
        this.statusBarVisible = statusBarVisible;
        this.activity = activity;
        this.navigationVisible = navigationVisible;
    }

    @Override
    public final void run() {
        // Immersive is set on KitKat and later even when both bars stay visible. With both visible
        // the mask is just this value (or 0), and it replaces any earlier mask.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                View.SYSTEM_UI_FLAG_IMMERSIVE : 0;

        if (!statusBarVisible) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            } else {
                flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }

        if (!navigationVisible)
            flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;


        // Example with both hidden on KitKat or later: immersive, stable, layout fullscreen,
        // fullscreen, hide navigation, low profile and layout hide navigation are all set.
        if (!statusBarVisible && !navigationVisible) {
            flag |= View.SYSTEM_UI_FLAG_LOW_PROFILE;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                flag |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flag);
    }
}
