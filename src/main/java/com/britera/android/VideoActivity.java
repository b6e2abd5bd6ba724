/*
 * Plays the video whose URI arrives in the "video_path" extra. A cancelable buffering dialog stays
 * up until the player is prepared. The "cookie" extra is searched for an isLive flag, and only
 * when the video is not live does it get a MediaController with seek and pause controls.
 */
package com.britera.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mes_cameras.app.R;

public class VideoActivity extends Activity {
	private VideoView videoView;
	private static ProgressDialog bufferDialog;
	MediaController mediaController;
	private String cookie;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);

		Bundle extras = getIntent().getExtras();
		Uri video = Uri.parse( extras.getString( "video_path" ) );
		cookie = extras.getString( "cookie" );
		
		bufferDialog = ProgressDialog.show(this, "", "Bufferisation de la vidéo...", true);
		bufferDialog.setCancelable(true);

		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		videoView = this.findViewById(R.id.videoView1);
		videoView.setVideoURI(video);
		videoView.requestFocus();
		
		boolean isLive = false;
		// The flag is read from a semicolon-separated cookie string. For example, "isLive=true;
		// a=1" gives pos 0, startpos 7 and endpos 11, so value is "true". A missing ';' makes the
		// value run to the end of the string.
		int pos = cookie.indexOf("isLive" + '=');
		if (0 <= pos) {
			int startpos = pos + "isLive".length() + 1;
			int endpos = cookie.indexOf(';', startpos);
			if (0 > endpos) {
				endpos = cookie.length();
			}
			String value = cookie.substring(startpos, endpos);
			isLive = Boolean.parseBoolean(value);
		}
		// Live streams get no MediaController, so the user has no seek or pause controls.
		if( !isLive ) {

			mediaController = new MediaController(this);
			mediaController.setAnchorView(videoView);
			videoView.setMediaController(mediaController);
		}
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {

				videoView.start();
				// Playback starts and the dialog closes only once the player reports it is
				// prepared.
				bufferDialog.dismiss();
			}

		});
	}
}
