/*
 * Hosts the app's web page: onCreate wraps the layout's WebView in a WebPage controller and loads
 * either the URL passed as EXTRA_URL or the app's configured address. It also serves the web view,
 * the progress-bar helper and the version label to other code through WebViewHolder. The back key
 * is handed to the page's JavaScript unless the controller reports that it is navigating. Pausing
 * disconnects talkiManager and pauses JavaScript timers, and resuming restarts the timers and
 * reloads the page.
 */
package com.britera.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.britera.android.core.BriteraApplication;
import com.britera.android.utils.PercentWidthController;
import com.britera.android.webview.WebPage;
import com.mes_cameras.app.R;

public class BriteraWebViewActivity extends Activity implements WebViewHolder {
	public WebPage controller;
	private View versionView;
	private PercentWidthController progressHelper;

	@Override
	public final PercentWidthController getProgressHelper() { return progressHelper; }
	@Override
	public final WebView getWebView() { return controller.webView; }
	@Override
	public final View getVersionView() { return versionView; }

	@Override
	public void onBackPressed() {
		// Lets the page handle the back key through JavaScript when possible
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !controller.navigating) {
			// evaluateJavascript only exists from KitKat on, so the page's own onBackPressed
			// function decides what happens and the activity stays open on this path.
			controller.webView.evaluateJavascript("onBackPressed();", null);
		} else {
			super.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			getWindow().setFlags(WindowManager.LayoutParams. FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		versionView = findViewById(R.id.versionName);
		
		int widthOfDisplay = getWindowManager().getDefaultDisplay().getWidth();
		// The progress bar's width is set as a share of this display width.
		progressHelper = new PercentWidthController(findViewById(R.id.progressBar),widthOfDisplay);    
		

		String webAddress;
		Bundle extras = getIntent().getExtras();
		// With no extras or no EXTRA_URL key, for example when SplashActivity starts this
		// activity, the default R.string.app_url is loaded.
		if (null == extras || !extras.containsKey(EXTRA_URL)) {
			webAddress = getString(R.string.app_url);
		} else {
			webAddress = extras.getString(EXTRA_URL);
		}

		WebView webView = findViewById(R.id.webView);
		// onPause, onResume and onBackPressed all use controller, so it must be assigned here in
		// onCreate.
		controller = new WebPage(this, webView, webAddress);
	}

	@Override public void onPause() {
		super.onPause();

		((BriteraApplication)getApplicationContext()).talkiManager.disconnect();

		// Pauses all JS timers
		controller.webView.pauseTimers();
	}

	@Override public void onResume() {
		super.onResume();

		// Fetches the Firebase token
		FirebaseInstanceId.getInstance().getToken();

		// Resumes all JS timers
		controller.webView.resumeTimers();
		// Because of this reload the page is refreshed every time the activity comes back to the
		// foreground.
		controller.webView.reload();
	}

	/**
	 * SchemeActivity puts the incoming URI under this key.
	 */
	public static final String EXTRA_URL = "BriteraWebViewActivity.EXTRA_URL";
}
