/*
 * Starts BriteraWebViewActivity with no extras, so it loads the default URL, and finishes itself
 * so that back does not return here.
 */
package com.britera.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
        final Intent intent = new Intent(this, BriteraWebViewActivity.class);
        startActivity(intent);
        finish();
	}

}
