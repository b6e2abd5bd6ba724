package com.britera.android.utils;

import android.app.Activity;

import com.britera.android.BriteraWebViewActivity;

public final class ApplyWebViewBackground implements Runnable{
    final String colorName;
    final Activity activity;
    final int color;

    public ApplyWebViewBackground(
            String colorName, Activity activity, int color
    ){

        this.colorName = colorName;
        this.activity = activity;
        this.color = color;
    }

    @Override
    public final void run() {
        // The activity must be a BriteraWebViewActivity, or this cast throws; an empty name skips
        // it.
        if(!colorName.isEmpty())
            ((BriteraWebViewActivity)activity).controller.webView.setBackgroundColor(color);
    }
}
