/*
 * Shows one video named by the location extra: start() builds the intent, onCreate makes the
 * SurfaceView and the MediaPlayer, the surface callbacks attach and detach the player's display,
 * and onDestroy releases the player. The surface and the preparation come about independently, so
 * either may be ready first, and playback starts from the prepared callback.
 */
package com.gallevo.TtCloud.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gallevo.TtCloud.App;

/**
 * Plays one location (a URL or a file URI) with MediaPlayer on a full-window SurfaceView.
 * Playback is prepared at once and starts when prepared; the picture goes to the surface as soon
 * as it exists.
 */
public class VideoPlayerActivity extends BaseSherlockFragmentActivity implements SurfaceHolder.Callback {
	public static final String EXTRA_LOCATION = "location";

	private MediaPlayer player;

	public static void start(Context context, String location) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.putExtra(EXTRA_LOCATION, location);
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK, since there is no task to join.
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		surface.setKeepScreenOn(true);
		setContentView(surface);

		String location = getIntent().getStringExtra(EXTRA_LOCATION);
		App.d("VideoPlayer play:" + location);
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		// A failure while setting the source or queueing preparation is logged and the screen
		// closes, so it does not stay open with nothing to play.
		try {
			player.setDataSource(location);
			player.prepareAsync();
		} catch (Exception e) {
			App.printStackTrace("play fail: " + location, e);
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null)
			player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		App.d("VideoPlayer surface " + width + "x" + height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null)
			player.setDisplay(null);
	}

	@Override
	protected void onDestroy() {
		// Release frees the player's native resources; nulling the field makes the surface
		// callbacks, which check for null, leave it alone afterwards.
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
