/*
 * Sets the activity window's status and navigation bar colors when run. Each bar is colored only
 * if its matching color name is non-empty, so an empty name leaves that bar unchanged; the name
 * only gates the call and is never parsed.
 */
package com.britera.android.utils;

import android.app.Activity;

public final class ApplyBarColors implements Runnable{
    final String statusColorName, navColorName;
    final int statusColor, navColor;
    final Activity activity;

    public ApplyBarColors(
            String statusColorName, Activity activity, int statusColor, String navColorName, int navColor
    ){
        this.statusColorName = statusColorName;
        this.activity = activity;
        this.statusColor = statusColor;
        this.navColorName = navColorName;
        this.navColor = navColor;
    }

    @Override
    public final void run() {
        if (!statusColorName.isEmpty())
            activity.getWindow().setStatusBarColor(statusColor);

        if (!navColorName.isEmpty())
            activity.getWindow().setNavigationBarColor(navColor);
    }
}
