/*
 * Receives VIEW intents that carry a URI and passes the URI on as EXTRA_URL to
 * BriteraWebViewActivity. It then finishes itself without showing anything.
 */
package com.britera.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class SchemeActivity extends Activity {

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		Uri appData = intent.getData();

		if (Intent.ACTION_VIEW.equals(action) && appData != null) {
			Intent i = new Intent(this, BriteraWebViewActivity.class);
			// CLEAR_TOP brings back an existing web activity in the task and removes the
			// activities above it, instead of stacking a second copy.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(BriteraWebViewActivity.EXTRA_URL, appData.toString());
			
			this.startActivity(i);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		handleIntent(getIntent());
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		handleIntent(intent);
		finish();
	}

}
