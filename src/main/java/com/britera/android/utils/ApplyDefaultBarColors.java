/*
 * Applies two fixed, hard-coded colors to the activity window when run, one to the status bar and
 * one to the navigation bar. Each is applied only when its color name is non-empty; the names
 * select bars and are never parsed.
 */
package com.britera.android.utils;

import android.app.Activity;
import android.graphics.Color;

public final class ApplyDefaultBarColors implements Runnable{
    final String statusColorName, navColorName;
    final Activity activity;

    public ApplyDefaultBarColors(
            String statusColorName, Activity activity, String navColorName
    ){
        this.statusColorName = statusColorName;
        this.activity = activity;
        this.navColorName = navColorName;
    }

    @Override
    public final void run() {
        if (!statusColorName.isEmpty())
            activity.getWindow().setStatusBarColor(Color.parseColor("#D7842D"));

        if (!navColorName.isEmpty())
            activity.getWindow().setNavigationBarColor(Color.parseColor("#000000"));
    }
}
