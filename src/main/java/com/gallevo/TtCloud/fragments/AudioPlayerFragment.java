/*
 * Plays one audio or video node at a time from the shared list in App, with a header and footer
 * control bar that hides itself for video. onShow reads the list and position from App, sets up
 * either the video surface or the cover image, and calls playMedia. That call starts a
 * PlayMediaAsyncTask, which builds and prepares a MediaPlayer off the UI thread; onPostExecute
 * then starts playback and wires up the seek, buffering and completion listeners. Next and
 * previous wrap the shared position and reload. A polling thread moves the seekbar, and
 * DelayHidePlayerBar threads hide the bars after eight seconds. onHide releases the wake lock,
 * player, task and threads, and restores the volume.
 */
package com.gallevo.TtCloud.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.dialogs.LoadingDialog;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.items.AudioFileP;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.items.VideoFile;
import com.gallevo.TtCloud.utils.CompatibilityUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;

public class AudioPlayerFragment extends BaseSherlockFragment {

	/**
	 * Acquired in onCreate and released in onHide, which sets it to null. A later onShow does not
	 * acquire it again.
	 */
	private PowerManager.WakeLock mWakeLock;

	private SurfaceView viewSurface;
	private ImageView viewCover, viewVolume, viewNext, viewPrev, viewFullScreen;
	private TextView viewProgress, viewProgressMax, viewTitle, viewDescription;
	private View viewRoot;
	private Bitmap srcPhoto;
	protected Bitmap lastPhoto;
	private Animation fadeOutMoveDownAnimation, fadeOutMoveUpAnimation, fadeInMoveDownAnimation, fadeInMoveUpAnimation;
	private Thread seekbarThread;
	/**
	 * Both values are in milliseconds. totalSec comes from getDuration and is the seekbar maximum;
	 * currentSec comes from getCurrentPosition.
	 */
	private int totalSec, currentSec;
	private DelayHidePlayerBar threadHidePlayerBar;
	private SurfaceHolder surfaceHolder;
	/**
	 * Assigned on the load task's background thread and read by UI callbacks and the seekbar
	 * thread. It is null before a load creates it and after any release.
	 */
	private MediaPlayer player;
	private RelativeLayout viewFooter, viewHeader;
	private ImageView viewPlay;
	private SeekBar viewSeekbar;
	private SherlockFragmentActivity activity;
	private PlayMediaAsyncTask playMediaAsyncTask;
	
	private ArrayList<Node> playList;
	private Node currentNode;
	/**
	 * originalVolume holds the music-stream volume saved before a mute, so unmute and onHide can
	 * restore it; 0 means nothing was saved. The surface sizes are rewritten on each
	 * scaleVideoSize pass.
	 */
	private int videoWidth, videoHeight, currentVolume = 0, originalVolume = 0, surfaceWidth = 0, surfaceHeight = 0;
	private Timer sliderShowTimer;
	private AudioManager audioManager;
	
	protected float imageOffsetTop;
	protected float imageOffsetLeft;
	
	protected Handler uiHandler = new Handler();
	
	/**
	 * Set by the next and previous clicks and cleared when the load task finishes or is cancelled,
	 * so taps during a load are dropped.
	 */
	protected boolean buttonLocker = false;
	
	/**
	 * Kept current by surfaceHolderCallback; the load task polls it before it attaches the
	 * display.
	 */
	private boolean surfaceCreated = false;

	public static AudioPlayerFragment newInstance() {
		AudioPlayerFragment f = new AudioPlayerFragment();
		return f;
	}
	
	public void clearMediaImageView() {
		lastPhoto = null;
		srcPhoto = null;
	}
	public Node getCurrentMediaType() {
		return App.currentShowFileType;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Fits the last known video size to the new screen dimensions. Audio nodes need no
		// scaling.
		if (App.currentShowFileType instanceof VideoFile) {
			this.scaleVideoSize(videoWidth, videoHeight);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (SherlockFragmentActivity) getActivity();
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// A SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while this fragment
		// lives, up to onHide.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getString(R.string.app_name));
		mWakeLock.acquire();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		viewRoot = inflater.inflate(R.layout.fragment_audio_player, container, false);
		fadeInMoveDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_and_move_down);
		fadeInMoveUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_and_move_up);

		fadeOutMoveDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_and_move_down);
		fadeOutMoveUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_and_move_up);

		viewSurface = (SurfaceView) viewRoot.findViewById(R.id.surface);
		viewCover = (ImageView) viewRoot.findViewById(R.id.cover);
		surfaceHolder = viewSurface.getHolder();
		viewHeader = (RelativeLayout) viewRoot.findViewById(R.id.header);
		viewTitle = (TextView) viewRoot.findViewById(R.id.title);
		viewDescription = (TextView) viewRoot.findViewById(R.id.description);
		viewFullScreen = (ImageView) viewRoot.findViewById(R.id.fullscreen);
		viewFullScreen.setTag(0);
		viewFooter = (RelativeLayout) viewRoot.findViewById(R.id.footer);
		viewPlay = (ImageView) viewRoot.findViewById(R.id.play);
		viewVolume = (ImageView) viewRoot.findViewById(R.id.volume);
		viewNext = (ImageView) viewRoot.findViewById(R.id.next);
		viewPrev = (ImageView) viewRoot.findViewById(R.id.previous);
		viewSeekbar = (SeekBar) viewRoot.findViewById(R.id.seekbar);
		viewProgressMax = (TextView) viewRoot.findViewById(R.id.progress_max);
		viewProgress = (TextView) viewRoot.findViewById(R.id.progress);
		// Used by the mute toggle and by the volume restore in onHide.
		audioManager = (AudioManager) viewRoot.getContext().getSystemService(Context.AUDIO_SERVICE);

		viewFullScreen.setOnClickListener(viewFullScreenOnClick);
		// Clicks on the bars only restart the hide timer, because the bars take the click. Clicks
		// elsewhere on the root toggle the bars.
		viewHeader.setOnClickListener(containerOnClick);
		viewFooter.setOnClickListener(containerOnClick);
		viewPlay.setOnClickListener(viewPlayerOnClick);
		viewNext.setOnClickListener(viewNextOnClick);
		viewPrev.setOnClickListener(viewPrevOnClick);
		viewVolume.setOnClickListener(viewVolumeOnClick);
		viewSeekbar.setOnTouchListener(viewSeekbarOnTouch);
		viewRoot.setOnClickListener(viewRootOnClick);

		return viewRoot;
	}
	
	@Override
	public void onDestroy() {
		// Clears background drawable callbacks across the whole view tree and empties every group.
		unbindDrawables(viewRoot);
		
		super.onDestroy();
	}
	
	public void onDestroyView() {
		
		try {	
		
			viewSurface.destroyDrawingCache();

			if (player != null) {
				player.reset();
				player.release();
				player = null;
			}
			cancelRetrieveData();
			threadHidePlayerBar = null;
			super.onDestroyView();
		} catch (Exception e) {
			App.printStackTrace(e);
		}

	}

	public void onHide() {
		
		try {
			App.d("ContentFragment Pause");
			
			viewCover.clearAnimation();

			// The instanceof test also rejects null, so a second onHide skips the release.
			if (mWakeLock instanceof PowerManager.WakeLock) {
				mWakeLock.release();
				mWakeLock = null;
			}

			if (srcPhoto != null && !srcPhoto.isRecycled()) {
				srcPhoto.recycle();
			}

			if (sliderShowTimer != null) {
				sliderShowTimer.cancel();
				sliderShowTimer = null;
			}
			
			// The pause runs first so the play button shows the paused state before the player is
			// released further down. A player still loading is not prepared, and pause would
			// throw on it.
			if (player != null) {
				if (player.isPlaying()) {
					player.pause();
				}
				viewSurface.setVisibility(View.GONE);
				viewPlay.setTag("play");
				viewPlay.setImageResource(R.drawable.play);
			}
			
			// Restores the volume only if a mute saved one. A session with no mute leaves the
			// volume alone.
			if (originalVolume != 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			}
			
			File cacheFile = new File(App.cacheDirectory + "cache_bitmap");
			if (cacheFile.exists()) {
				cacheFile.delete();
			}

			viewSurface.destroyDrawingCache();

			if (player != null) {
				player.reset();
				player.release();
				player = null;
			}
			cancelRetrieveData();
			threadHidePlayerBar = null;
			
			// The interrupt breaks the thread's sleep; its catch logs the exception and the loop
			// ends.
			if (seekbarThread != null) {
				if (seekbarThread.isAlive()) {
					seekbarThread.interrupt();
				}
			}

			// Undoes the keep-screen-on flag set in onShow.
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			App.printStackTrace(e);
		}

	}

	public void onShow() {
		
		App.d("ContentFragment Resume");
		
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must run before playMedia, because the load task reads currentNode.
		createPlayList();
		

		// On phones, video forces landscape and audio leaves the orientation as it is.
		if (CompatibilityUtil.isPhone()) {

			if (App.currentShowFileType instanceof VideoFile) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (App.currentShowFileType instanceof AudioFileP) {
				
			}
			
			// When App reports full screen, the status bar is forced back: FORCE_NOT_FULLSCREEN is
			// added and FULLSCREEN cleared.
			if (App.isFullScreen()) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}


		if (App.currentShowFileType instanceof VideoFile) {
			viewSurface.setVisibility(View.VISIBLE);
			viewSurface.bringToFront();
			viewCover.setVisibility(View.GONE);
			viewFullScreen.setVisibility(View.VISIBLE);
			// The callback keeps surfaceCreated current and retries the load once the surface
			// exists.
			surfaceHolder.addCallback(surfaceHolderCallback);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			playMedia();
			// execute runs onPreExecute at once, which nulls player, so this thread usually exits
			// at its first check. onPostExecute starts the thread that tracks playback.
			seekbarThread = new Thread(new SeekBarRunnable());
			seekbarThread.start();
		} else if (App.currentShowFileType instanceof AudioFileP) {
			viewSurface.setVisibility(View.GONE);
			viewFullScreen.setVisibility(View.INVISIBLE);
			viewCover.setScaleType(ScaleType.CENTER_INSIDE);
			viewCover.setVisibility(View.VISIBLE);
			playMedia();
			seekbarThread = new Thread(new SeekBarRunnable());
			seekbarThread.start();
			
		}
		
		// Shows the bars and starts the timer that hides them.
		showPlayerBar();
	}
	
	public void scaleVideoSize(final int vWidth, final int vHeight) {

		App.d("scaleVideoSize");
		
		if (App.currentShowFileType instanceof VideoFile) {				
			
			// Posted to the UI thread because it reads view sizes and changes layout params, and
			// the player callbacks can call it.
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					// A tablet that is not in full screen fits the video to the surface's current
					// size. Every other case uses the whole display.
					if (CompatibilityUtil.isTablet() && App.isFullScreen() == false) {
						surfaceWidth = viewSurface.getWidth();
						surfaceHeight = viewSurface.getHeight();
					} else {
						surfaceWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
						surfaceHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
					}

					ViewGroup.LayoutParams lp = viewSurface.getLayoutParams();
					float scaleWidth = (float) vWidth / surfaceWidth;
					float scaleHeight = (float) vHeight / surfaceHeight;
					float scaledPercent;
					// The larger ratio is the dimension that limits the fit, so the video fits
					// inside and keeps its aspect ratio. For example, 1280x720 on a 1920x1200
					// display gives ratios 0.667 and 0.6. Dividing by 0.667 gives 1920x1080.
					if (scaleWidth > scaleHeight) {
						scaledPercent = scaleWidth;
					} else {
						scaledPercent = scaleHeight;
					}

					lp.width = (int) (vWidth / scaledPercent);
					lp.height = (int) (vHeight / scaledPercent);

					surfaceHolder.setFixedSize(lp.width, lp.height);

					// Stored so that configuration changes and setFullScreenLayout can scale
					// again.
					videoWidth = vWidth;
					videoHeight = vHeight;
					
					App.d("videoView:" + videoWidth + "," + videoHeight);
				}

			});
		}
	}
	
	public void setFullScreenLayout(boolean isFullScreen) {

		// Restarts the hide timer. Only tablets scale again, because only their target is the
		// surface's own size.
		delayHidePlayerBar();

		if (CompatibilityUtil.isTablet()) {
			scaleVideoSize(videoWidth, videoHeight);
		}
	}
	protected void unbindDrawables(View view) {
        // Recurses depth first and removes the children only after each one has been visited.
        if (view.getBackground() != null) {
        	view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
}
	private void cancelRetrieveData() {

		if (playMediaAsyncTask != null) {
			// cancel(true) interrupts the background thread, which ends the surface wait with an
			// exception. A blocking prepare runs on, and the task then releases its player.
			playMediaAsyncTask.cancel(true);
			playMediaAsyncTask = null;
		}
	}

	private void createPlayList() {
		// Takes the App list by reference, so changes to App.showNodes reach playNext and
		// playPrev.
		playList = App.showNodes;

		// With a null or empty list, currentNode and the title stay as they were, and onShow still
		// calls playMedia.
		if (playList == null || playList.size() == 0) {
			return;
		}

		// App.currentShowPosition must be a valid index here, or get throws.
		currentNode = playList.get(App.currentShowPosition);
		viewTitle.setText(currentNode.getName());
		// Hidden by default. setAudioInfo shows it again for audio nodes.
		viewDescription.setVisibility(View.GONE);
		viewDescription.setText("");
		setAudioInfo();
	}
	private void delayHidePlayerBar() {
		// Audio keeps its bars showing; only other types hide them on a timer.
		if (!(App.currentShowFileType instanceof AudioFileP)) {
			if (threadHidePlayerBar != null) {
				// The interrupt wakes the old thread from its sleep. The stop flag covers a thread
				// whose sleep has already ended but that has not yet posted.
				threadHidePlayerBar.requestStop();
				threadHidePlayerBar.interrupt();
				threadHidePlayerBar = null;
			}

			threadHidePlayerBar = new DelayHidePlayerBar();
			threadHidePlayerBar.start();
		}
	}

	private void hidePlayerBar() {
		// The guard skips the fade when the bars are already gone. The animation starts before
		// GONE so the fade is still visible.
		if (viewHeader.getVisibility() != View.GONE) {
			viewHeader.startAnimation(fadeOutMoveUpAnimation);
			viewFooter.startAnimation(fadeOutMoveDownAnimation);
			viewHeader.setVisibility(View.GONE);
			viewFooter.setVisibility(View.GONE);
		}
	}

	private void playMedia() {
		cancelRetrieveData();
		startRetrieveData();
	}

	private void playNext() {

		delayHidePlayerBar();
		// Wraps at the end. With three items, position 2 becomes 3 and then 0.
		App.currentShowPosition++;
		if (App.currentShowPosition > playList.size() - 1) {
			App.currentShowPosition = 0;
		}

		currentNode = playList.get(App.currentShowPosition);
		viewTitle.setText((playList.get(App.currentShowPosition)).getName());

		setAudioInfo();
		playMedia();
	}

	private void playPrev() {
		delayHidePlayerBar();
		// Wraps at the start. With three items, position 0 becomes -1 and then 2.
		App.currentShowPosition--;
		if (App.currentShowPosition < 0) {
			App.currentShowPosition = playList.size() - 1;
		}

		currentNode = playList.get(App.currentShowPosition);
		viewTitle.setText(playList.get(App.currentShowPosition).getName());
		setAudioInfo();
		playMedia();
	}

	private void resetImageViewToCover() {
		viewCover.setScaleType(ScaleType.CENTER_INSIDE);
		viewCover.setVisibility(View.VISIBLE);
	}

	private void setAudioInfo() {
		if (currentNode instanceof AudioFileP) {

			String descriptionText = "";
			// Builds "artist album" joined by one space. If either part is empty, the other stands
			// alone. If both are empty, the description shows as empty text.
			if (!(((AudioFileP) currentNode).getArtist()).equals("")) {
				descriptionText = ((AudioFileP) currentNode).getArtist();
			}

			if (!((AudioFileP) currentNode).getAlbumTitle().equals("")) {
				if (!descriptionText.equals("")) {
					descriptionText += " ";
				}
				
				descriptionText += ((AudioFileP) currentNode).getAlbumTitle();
			}

			viewDescription.setVisibility(View.VISIBLE);
			viewDescription.setText(descriptionText);
		}
	}

	private void setTime(int msec, TextView progressView) {

		int totalHr, totalMin, totalSec;
		DecimalFormat myFormat;
		String strTime;
		// The local totalSec hides the field, which stays unchanged. For example, 3723500 ms is
		// 3723 s: 1 h, then 123 s is 2 min 3 s, giving "01:02:03". Under an hour no hour part is
		// shown, so 65000 ms gives "01:05".
		int seconds = msec / 1000;

		totalHr = seconds / 3600;
		seconds %= 3600;
		totalMin = seconds / 60;
		totalSec = seconds % 60;

		myFormat = new DecimalFormat("00");

		strTime = "";
		if (totalHr > 0) {
			strTime += myFormat.format(totalHr) + ":";
		}
		strTime += myFormat.format(totalMin) + ":";
		strTime += myFormat.format(totalSec);
		progressView.setText(strTime);
	}
	private void showPlayerBar() {

		// Fades in only from GONE, but always restarts the hide timer.
		if (viewHeader.getVisibility() == View.GONE) {
			viewHeader.setVisibility(View.VISIBLE);
			viewFooter.setVisibility(View.VISIBLE);
			viewHeader.startAnimation(fadeInMoveDownAnimation);
			viewFooter.startAnimation(fadeInMoveUpAnimation);
		}

		delayHidePlayerBar();
	}

	private void startRetrieveData() {
		cancelRetrieveData();
		// A new task is built on each call, since an AsyncTask instance can execute only once.
		playMediaAsyncTask = new PlayMediaAsyncTask();
		playMediaAsyncTask.execute();
	}

	public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			// A player whose load was cancelled is no longer the field's, and is not started.
			if (mp != player) {
				return;
			}
			// Audio reports a 0x0 video size, so only video scales the surface here.
			int width = player.getVideoWidth();
			int height = player.getVideoHeight();
			if (width > 0 && height > 0) {
				scaleVideoSize(width, height);
			}
			player.start();
			viewPlay.setImageResource(R.drawable.pause);
		}
	};

	private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// Zero sizes, which come from audio or not-yet-known video, would make the scale ratio
			// zero, so they are ignored.
			if (width == 0 || height == 0) {
				return;
			}

			scaleVideoSize(width, height);

		}
	};
	
	private OnClickListener viewFullScreenOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Window windows = activity.getWindow();
			ActionBar actionBar = activity.getSupportActionBar();
			// The side container belongs to the activity layout, and only tablets change its
			// visibility.
			LinearLayout containerMountFragment = (LinearLayout) activity.findViewById(R.id.mount_frag_container);

			// When App.isFullScreen() is true, tablets hide the side container and action bar,
			// FLAG_FULLSCREEN is cleared, and currentLayout becomes NORMAL_LAYOUT. Otherwise the
			// reverse is applied and currentLayout becomes FULLSCREEN_LAYOUT.
			if (App.isFullScreen()) {
				if (CompatibilityUtil.isTablet()) {
					containerMountFragment.setVisibility(View.GONE);
				}

				if (CompatibilityUtil.isTablet() && actionBar != null) {
					actionBar.hide();
				}

				windows.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				windows.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				App.currentLayout = App.NORMAL_LAYOUT;
			} else {

				if (CompatibilityUtil.isTablet()) {
					containerMountFragment.setVisibility(View.VISIBLE);
				}

				if (CompatibilityUtil.isTablet() && actionBar != null) {
					actionBar.show();
				}

				windows.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				windows.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

				App.currentLayout = App.FULLSCREEN_LAYOUT;
			}
		}

	};

	
	private OnClickListener containerOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			delayHidePlayerBar();
		}
	};

	private OnClickListener viewPlayerOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			
			// With no player, from a failed load or after onHide, a tap reloads the current node.
			if (player == null) {
				playMedia();
				return;
			}

			// Toggles between pause and start, and sets the icon to the action the next tap will
			// take.
			if (player.isPlaying()) {
				viewPlay.setImageResource(R.drawable.play);
				player.pause();
			} else {
				viewPlay.setImageResource(R.drawable.pause);
				player.start();
			}

		}
	};
	
	private OnClickListener viewVolumeOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Example: at volume 7 a tap saves 7, sets 0 and shows the muted icon; at 0 the next
			// tap restores 7. If the volume was already 0 before any tap, originalVolume is 0 and
			// it stays silent.
			currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (currentVolume > 0) {
				originalVolume = currentVolume;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				viewVolume.setImageResource(R.drawable.volume_off);
			} else {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
				viewVolume.setImageResource(R.drawable.volume);
			}
		}
	};
	
	private OnClickListener viewNextOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// The lock drops repeated taps until the load that playNext starts has ended.
			if (!buttonLocker) {
				buttonLocker = true;
				playNext();
			}
		}
	};

	private OnClickListener viewPrevOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (!buttonLocker) {
				buttonLocker = true;
				playPrev();
			}
		}
	};

	private OnTouchListener viewSeekbarOnTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			delayHidePlayerBar();

			// Returning false lets the SeekBar handle the touch itself.
			return false;
		}
	};

	private OnClickListener viewRootOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles the bars. Anything other than VISIBLE counts as hidden.
			if (viewHeader.getVisibility() != View.VISIBLE) {
				showPlayerBar();
			} else {
				hidePlayerBar();
			}
		}
	};
	
	private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceCreated = true;
			
			App.d("surfaceCreated");

			if (App.currentShowFileType instanceof VideoFile) {
				// player is also null while a load has not yet built its MediaPlayer, so this call
				// restarts that load.
				if (player == null) {
					playMedia();
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceCreated = false;
		}
	};

	private class DelayHidePlayerBar extends Thread {

		/**
		 * Set by delayHidePlayerBar when this thread is replaced. It keeps a late wake-up from
		 * hiding the bars.
		 */
		private boolean stop = false;

		public void requestStop() {
			stop = true;
		}

		@Override
		public void run() {
			try {

				Thread.sleep(8 * 1000);

				if (!stop) {
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							hidePlayerBar();
						}
					});
				}
			} catch (InterruptedException e) {
			}
		}
	}

	private class PlayMediaAsyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * The dialog is created along with each task, so every load shows its own dialog, and
		 * onPostExecute dismisses it on both outcomes, or onCancelled when the load is cancelled.
		 */
		private LoadingDialog loadingDialog = LoadingDialog.createDialog(activity, false);

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b;
			try {
				// Video surface may not be created, wait to the maximum 1 second
				int timeWaiting = 0;
				// Waits at most 10 x 100 ms. The surface is GONE for audio, so audio loads usually
				// wait the full second.
				while (!surfaceCreated && timeWaiting < 10) {
					Thread.sleep(100);
					timeWaiting++;
				}

				// Assigned straight to the field on this background thread, so UI code sees the
				// new player before it is prepared.
				player = new MediaPlayer();
				player.setOnPreparedListener(preparedListener);
				player.setOnVideoSizeChangedListener(videoSizeChangedListener);

				// Video is rendered onto the surface
				if (App.currentShowFileType instanceof VideoFile) {
					player.setDisplay(surfaceHolder);
					player.setScreenOnWhilePlaying(true);
				}

				// The node manager resolves the node's full path and encodes it; the result is the
				// player's data source.
				String path = NodeManagerFactory.create().getFullPath(currentNode);
				String readMediaPath = NodeManagerFactory.create().encodePath(path);

				App.d("readMediaPath:" + readMediaPath);

				player.setDataSource(readMediaPath);
				// prepare blocks this background thread until the source can play, or throws into
				// the catch, which returns false.
				player.prepare();

				// Cancelling cannot stop a blocking prepare, so a cancelled task releases the
				// player it made here.
				if (isCancelled() && player != null) {
					player.release();
					player = null;
					return false;
				}

				b = true;
			} catch (Exception ex) {
				App.printStackTrace(ex);
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// This clears the lock set by the next/prev click handlers. Until a load ends, success,
			// failure or cancel (see onCancelled), further next/prev taps are ignored.
			buttonLocker = false;
			
			loadingDialog.dismiss();

			// On failure the play icon comes back, any player is released, and the surface and
			// seekbar are reset. The bars stay up so the user can retry.
			if (!result) {
				viewPlay.setTag("play");
				viewPlay.setImageResource(R.drawable.play);

				if (player != null) {
					player.seekTo(0);
					player.reset();
					player.release();
					player = null;
				}
				viewSurface.destroyDrawingCache();
				viewSurface.setVisibility(View.GONE);
				viewSeekbar.setProgress(0);
				showPlayerBar();
			} else {
				player.start();

				// The duration in milliseconds becomes the seekbar maximum, so progress values are
				// positions.
				totalSec = player.getDuration();
				setTime(totalSec, viewProgressMax);
				viewSeekbar.setMax(totalSec);

				// Replaces any earlier polling thread with one bound to the new duration.
				if (seekbarThread != null) {
					seekbarThread.interrupt();
				}
				seekbarThread = new Thread(new SeekBarRunnable());
				seekbarThread.start();

				viewSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
						delayHidePlayerBar();
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						delayHidePlayerBar();
					}

					// Seeks only for user changes. Changes made by the polling thread also land
					// here and update the elapsed-time label.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						
						if (fromUser) {
							if (player != null) {
								player.seekTo(progress);
							}

							viewSeekbar.setProgress(progress);

							delayHidePlayerBar();
						}

						setTime(progress, viewProgress);
					}
				});

				player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {

						// Turns the buffered percent into a position. For example, a 200000 ms
						// track at 25% gives a secondary progress of 50000.
						viewSeekbar.setSecondaryProgress(totalSec * percent / 100);

					}
				});

				player.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Moves to the next node when a track ends, wrapping to the first after
						// the last.
						playNext();
					}
				});

				if (App.currentShowFileType instanceof AudioFileP) {
					resetImageViewToCover();
				}
				super.onPostExecute(result);
			}
		}

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread inside execute, before the background work. It frees the
			// previous player, so at most one stays alive per load.
			loadingDialog.show();

			if (null != player) {
				player.release();
				player = null;
			}

			if (App.currentShowFileType instanceof AudioFileP) {
				// The cover cache file is deleted before each audio load.
				File cacheFile = new File(App.cacheDirectory, "cover.jpg");
				if (cacheFile.exists()) {
					cacheFile.delete();
				}

				resetImageViewToCover();
			}

			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so its dialog and the lock end here.
			buttonLocker = false;
			loadingDialog.dismiss();
		}
	}

	private class SeekBarRunnable implements Runnable {

		@Override
		public void run() {

			try {
				// Polls once a second until the player goes away or reaches totalSec. An interrupt
				// or a released player ends the loop through the catch.
				while (player != null && player.getCurrentPosition() < totalSec) {
					currentSec = player.getCurrentPosition();
					viewSeekbar.setProgress(currentSec);
					Thread.sleep(1 * 1000);
				}
			} catch (Exception e) {
				App.printStackTrace(e);
			}
		}
	}
}
