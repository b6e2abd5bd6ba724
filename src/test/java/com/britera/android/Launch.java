/*
 * Follows the chain of activity starts by hand. Each round takes the class named by the intent's
 * component, builds and sets up that activity with the intent, and takes the activity it started,
 * if any, as the next intent. The loop ends when an activity starts nothing, and that activity is
 * the one reported.
 */
package com.britera.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, under Robolectric (README: the start command). Robolectric creates
 * the Application from the manifest; this starts the launcher activity through the package's launch
 * intent, or, given -Dlaunch.url, sends that URL to SchemeActivity as a tapped link does, then starts
 * each activity that is started in turn, and prints the one on screen and the address it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        String url = System.getProperty("launch.url");
        // With no launch.url property the package's launcher intent is used; otherwise a VIEW
        // intent for the URL is aimed explicitly at SchemeActivity, so the first round always has
        // a component.
        Intent intent = url == null
                ? application.getPackageManager().getLaunchIntentForPackage(application.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(application, SchemeActivity.class);
        Activity activity = null;
        while (intent != null) {
            // Every intent in the chain must name an explicit component, because the class is
            // loaded from it by name; a class that isn't an Activity fails in asSubclass.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("On screen: " + activity.getClass().getName());
        // Only WebViewHolder activities have a web view, so only they print the last URL loaded
        // into it.
        if (activity instanceof WebViewHolder) {
            System.out.println("Web view: " + shadowOf(((WebViewHolder) activity).getWebView()).getLastLoadedUrl());
        }
    }
}
