/*
 * Plays the audio and video nodes of the app's shared show list in one fragment, with a fading
 * header and footer bar, a seek bar, a mute toggle and next/previous buttons. onResume and onShow
 * read the list and position from App statics in createPlayList, prepare either the video surface
 * or the cover image, and call playMedia, which cancels any running PlayMediaAsyncTask and starts
 * a new one. That task waits briefly for the surface, builds and synchronously prepares a
 * MediaPlayer off the main thread, then on the main thread starts it and wires the seek bar,
 * buffering and completion listeners. The player field is shared by the task, the seek bar polling
 * thread and the UI callbacks, and timer threads post their work back through uiHandler. onHide,
 * which onPause also calls, releases the wake lock, a video player, the loading task and the
 * polling thread, and restores the volume.
 */
package com.gallevo.TtCloud.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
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
import com.gallevo.TtCloud.managers.NodeManager;
import com.gallevo.TtCloud.managers.WebdavNodeManager;
import com.gallevo.TtCloud.utils.CompatibilityUtil;
import com.gallevo.TtCloud.utils.MediaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

/**
 * onShow and onHide are overrides, so the superclass drives them alongside the normal fragment
 * lifecycle; both lifecycle paths build the play list and start playback.
 */
public class VideoPlayerFragment extends BaseSherlockFragment {
    private SherlockFragmentActivity activity;
    /**
     * Null means nothing is loaded; it is assigned on the task's background thread and cleared on
     * the main thread in several places.
     */
    private MediaPlayer player;
    private Timer sliderShowTimer;
    private AudioManager audioManager;
    private Thread seekbarThread;
    private PlayMediaAsyncTask playMediaAsyncTask;
    /**
     * At most one hide timer is kept, because delayHidePlayerBar stops the old one before starting
     * another.
     */
    private DelayHidePlayerBar threadHidePlayerBar;
    /**
     * Acquired once in onCreate and released and nulled in the first onHide, so later onHide calls
     * skip the release.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * The same list object as App.showNodes, not a copy, so index changes go through
     * App.currentShowPosition.
     */
    private ArrayList<Node> playList;
    private Node currentNode;

    private int currentVolume = 0;
    /**
     * Music stream volume saved when the mute button silences playback; 0 means nothing to
     * restore, and onHide restores only a nonzero value.
     */
    private int originalVolume = 0;

    /**
     * Last source size passed to scaleVideoSize, reused when the configuration or the full screen
     * layout changes.
     */
    private int videoWidth;
    private int videoHeight;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * Despite the name, holds milliseconds from getDuration, and the seek bar max uses the same
     * unit.
     */
    private int totalSec;
    private int currentSec;
    /**
     * Derived from the current node's file name in createPlayList; onHide pauses and releases the
     * player only when it is video.
     */
    private int mediaType = MediaUtil.mediaTypeUnknow;

    private Animation fadeInMoveDownAnimation;
    private Animation fadeInMoveUpAnimation;
    private Animation fadeOutMoveDownAnimation;
    private Animation fadeOutMoveUpAnimation;

    private Bitmap srcPhoto;
    protected Bitmap lastPhoto;
    protected float imageOffsetLeft;
    protected float imageOffsetTop;

    protected Handler uiHandler = new Handler();
    /**
     * Set by the next and previous buttons and cleared when the loading task finishes or is
     * cancelled.
     */
    protected boolean buttonLocker = false;
    /**
     * Written by the surface callback on the main thread and polled by the loading task's
     * background loop.
     */
    private boolean surfaceCreated = false;

    // View
    private ImageView viewPlay;
    private ImageView viewVolume;
    private ImageView viewNext;
    private ImageView viewPrev;
    private SeekBar viewSeekbar;
    private TextView viewProgressMax;
    private TextView viewProgress;

    private SurfaceView viewSurface;
    private SurfaceHolder surfaceHolder;
    private ImageView viewCover;
    private RelativeLayout viewHeader;
    private TextView viewTitle;
    private TextView viewDescription;
    private ImageView viewFullScreen;
    private ImageView viewSmallScreen;
    private RelativeLayout viewFooter;

    private View viewRoot;

    /**
     * Takes no arguments; everything it plays comes from App statics read later.
     */
    public static VideoPlayerFragment newInstance() {
        VideoPlayerFragment fragment = new VideoPlayerFragment();

        return fragment;
    }

    public void clearMediaImageView() {
	    lastPhoto = null;
	    srcPhoto = null;
    }

    /**
     * The class of this node, VideoFile or AudioFileP, decides every video-versus-audio branch in
     * the fragment.
     */
    public Node getCurrentMediaType() {
        return App.currentShowFileType;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rescales with the last known video size so the surface fits the new display metrics
        // after rotation.
        if( App.currentShowFileType instanceof VideoFile ) {
            scaleVideoSize(videoWidth, videoHeight);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity must be a SherlockFragmentActivity, or this cast throws.
        activity = (SherlockFragmentActivity)getActivity();

	    PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
	    // Keeps the screen on and bright from creation until the first onHide releases it.
	    mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getString(R.string.app_name));
	    mWakeLock.acquire();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    viewRoot = inflater.inflate(R.layout.fragment_video_player, container, false);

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
	    viewSmallScreen = (ImageView) viewRoot.findViewById(R.id.smallscreen);
	    viewFullScreen.setTag(0);

	    viewFooter = (RelativeLayout) viewRoot.findViewById(R.id.footer);
	    viewPlay = (ImageView) viewRoot.findViewById(R.id.play);
	    viewVolume = (ImageView) viewRoot.findViewById(R.id.volume);
	    viewNext = (ImageView) viewRoot.findViewById(R.id.next);
	    viewPrev = (ImageView) viewRoot.findViewById(R.id.previous);
	    viewSeekbar = (SeekBar) viewRoot.findViewById(R.id.seekbar);
	    viewProgressMax = (TextView) viewRoot.findViewById(R.id.progress_max);
	    viewProgress = (TextView) viewRoot.findViewById(R.id.progress);

	    audioManager = (AudioManager) viewRoot.getContext().getSystemService(Context.AUDIO_SERVICE);

	    viewFullScreen.setOnClickListener(viewFullScreenOnClick);
	    viewHeader.setOnClickListener(containerOnClick);
	    viewFooter.setOnClickListener(containerOnClick);
	    viewPlay.setOnClickListener(viewPlayerOnClick);
	    viewNext.setOnClickListener(viewNextOnClick);
	    viewPrev.setOnClickListener(viewPrevOnClick);
	    viewVolume.setOnClickListener(viewVolumeOnClick);
	    // The touch listener only restarts the hide timer; the seek bar's own drag handling still
	    // runs.
	    viewSeekbar.setOnTouchListener(viewSeekbarOnTouch);
	    viewRoot.setOnClickListener(viewRootOnClick);
	    // Both screen buttons share one handler, which picks its branch from App.isFullScreen
	    // rather than from the button pressed.
	    viewSmallScreen.setVisibility(View.INVISIBLE);
	    viewSmallScreen.setOnClickListener(viewFullScreenOnClick);

	    return viewRoot;
    }

	@Override
	public void onDestroy() {
		// Detaches background drawable callbacks and removes child views across the whole tree;
		// viewRoot must already be inflated.
		unbindDrawables(viewRoot);
		super.onDestroy();
	}

    @Override
    public void onDestroyView() {
        try {
            viewSurface.destroyDrawingCache();

            // Reset before release returns the player to the idle state first; nulling the field
            // tells every other path there is no player.
            if( player != null ) {
                player.reset();
                player.release();
                player = null;
            } // if

            cancelRetrieveData();
            threadHidePlayerBar = null;

            super.onDestroyView();
        } catch ( Exception e ) {
            App.printStackTrace(e);
        } // try
    }

    @Override
    public void onHide() {
        try {
            App.d("ContentFragment Pause");

            viewCover.clearAnimation();

            // The instanceof test is also a null test, so a second onHide after the lock is nulled
            // does nothing here.
            if( mWakeLock instanceof PowerManager.WakeLock ) {
	            mWakeLock.release();
	            mWakeLock = null;
            } // if

        	if( srcPhoto != null && !srcPhoto.isRecycled() )
        		srcPhoto.recycle();

        	if( sliderShowTimer != null ) {
        		sliderShowTimer.cancel();
        		sliderShowTimer = null;
        	} // if

            if( ( mediaType == MediaUtil.mediaTypeVideo ) && ( player != null ) ) {
                // A player still loading is not prepared, and pause would throw on it.
                if( player.isPlaying() )
                    player.pause();
                viewSurface.setVisibility(View.GONE);
                viewPlay.setTag("play");
                viewPlay.setImageResource(R.drawable.play);
            } // if

            // Undoes a mute made with the volume button, using the volume saved before muting.
            if( originalVolume != 0) {
	            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            } // if

            viewSurface.destroyDrawingCache();

            // Only a video player is released; an audio player keeps its state, and onResume
            // reuses it when the field is still set.
            if( ( mediaType == MediaUtil.mediaTypeVideo ) && ( player != null ) ) {
                player.reset();
                player.release();
                player = null;
            } // if

            cancelRetrieveData();
            threadHidePlayerBar = null;

            // Interrupting wakes the polling thread from its sleep, and the InterruptedException
            // ends its loop.
            if( ( seekbarThread != null ) && ( seekbarThread.isAlive() ) ) {
                seekbarThread.interrupt();
            } // if

            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch ( Exception e ) {
            App.printStackTrace(e);
        } // try
    }

    @Override
    public void onPause() {
        // All pause teardown lives in onHide so the superclass's hide hook and a real pause share
        // one path.
        onHide();

	    super.onPause();
    }

    @Override
    public void onResume() {
        App.d("MultiMediaPlayer onResume");

        if( App.currentShowFileType instanceof VideoFile ) {
	        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } // if

	    // Phones start out of full screen, with currentLayout FULLSCREEN_LAYOUT.
	    if( CompatibilityUtil.isPhone() ) {
		    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    App.currentLayout = App.FULLSCREEN_LAYOUT;
		    // VideoActivity never calls onShow on phones, so the play list is read here.
		    createPlayList();
	    }

	    if( App.currentShowFileType instanceof VideoFile ) {
		    viewSurface.setVisibility(View.VISIBLE);
		    viewSurface.bringToFront();

		    viewCover.setVisibility(View.GONE);
		    viewFullScreen.setVisibility(View.VISIBLE);

		    // Registering the callback lets surfaceCreated start a load if none has produced a
		    // player yet; every playMedia call cancels the previous task, so only the latest load
		    // is kept.
		    surfaceHolder.addCallback(surfaceHolderCallback);
		    // Push-buffer surfaces are needed by MediaPlayer output on older platform versions.
		    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		    playMedia();

		    // Started before the new player exists, this thread exits at once if the field is null
		    // or totalSec is 0; onPostExecute starts a fresh one after loading.
		    seekbarThread = new Thread(new SeekBarRunnable());
		    seekbarThread.start();
	    } else if( App.currentShowFileType instanceof AudioFileP ) {
		    viewSurface.setVisibility(View.GONE);
		    viewFullScreen.setVisibility(View.INVISIBLE);
		    viewCover.setScaleType(ScaleType.CENTER_INSIDE);
		    viewCover.setVisibility(View.VISIBLE);

		    // Reloads audio only when no player survived the last onHide, so a paused or still
		    // playing track is not restarted.
		    if( player == null )
			    playMedia();

		    seekbarThread = new Thread(new SeekBarRunnable());
		    seekbarThread.start();
	    } // if

	    showPlayerBar();

        super.onResume();
    }

    @Override
    public void onShow() {
        App.d("ContentFragment Resume");

		if( App.currentShowFileType instanceof VideoFile ) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} // if

        // Unlike onResume, the audio branch here always calls playMedia, so showing the fragment
        // restarts the current track.
        createPlayList();

        if( CompatibilityUtil.isPhone() ) {
            if( App.isFullScreen() ) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } // if

        } // if

        if( App.currentShowFileType instanceof VideoFile ) {
            viewSurface.setVisibility(View.VISIBLE);
            viewSurface.bringToFront();

            viewCover.setVisibility(View.GONE);
            viewFullScreen.setVisibility(View.VISIBLE);

            surfaceHolder.addCallback(surfaceHolderCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            playMedia();

            seekbarThread = new Thread(new SeekBarRunnable());
            seekbarThread.start();
        } else if( App.currentShowFileType instanceof AudioFileP ) {
            viewSurface.setVisibility(View.GONE);
            viewFullScreen.setVisibility(View.INVISIBLE);
            viewCover.setScaleType(ScaleType.CENTER_INSIDE);
            viewCover.setVisibility(View.VISIBLE);

            playMedia();

            seekbarThread = new Thread(new SeekBarRunnable());
            seekbarThread.start();
        } // if

	    showPlayerBar();
    }

    public OnPreparedListener preparedListener = new OnPreparedListener() {
        @Override
		public void onPrepared(MediaPlayer mp) {
        	// A player whose load was cancelled is no longer the field's, and is not started.
        	if( mp != player )
        		return;

        	// These locals shadow the fields; scaleVideoSize stores the fields itself once it
        	// runs.
        	int videoWidth = player.getVideoWidth();
        	int videoHeight = player.getVideoHeight();

		    // Audio-only or unknown sources report 0 by 0, which is skipped so no surface size is
		    // computed from zeros.
		    if (videoWidth > 0 && videoHeight > 0) {
			    scaleVideoSize(videoWidth, videoHeight);
		    }

			player.start();

            viewPlay.setImageResource(R.drawable.pause);
		}
	};

	private OnVideoSizeChangedListener videoSizeChangedListener = new OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		    //scale when video size changed
            if ((width != 0) && (height != 0)) {
                scaleVideoSize(width, height);
            }
		}
	};

    /**
     * Fits the video into the display, or on a tablet not in full screen into 70 percent of the
     * width and 48 pixels less height, using the larger of the two source-to-area ratios. Example:
     * video 640 by 480 on 1920 by 1080 gives ratios 0.333 and 0.444, the larger 0.444 is used, and
     * the size becomes 1440 by 1080. With a 0 by 0 source both ratios are 0, the divisions give
     * NaN and the casts give 0.
     */
    public void scaleVideoSize(final int vWidth, final int vHeight) {
//      fit the video inside the available area, keeping its aspect ratio
    	if( App.currentShowFileType instanceof VideoFile ) {
    		// Posted to the main thread because callers include player listeners and configuration
    		// callbacks.
    		uiHandler.post(new Runnable() {
    			@Override
                        public void run() {
                            ViewGroup.LayoutParams lp = viewSurface.getLayoutParams();

    				surfaceWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
    				surfaceHeight = getActivity().getResources().getDisplayMetrics().heightPixels;

    				if( CompatibilityUtil.isTablet() ) {
    					if( !App.isFullScreen() ) {
    						surfaceWidth = (int)(surfaceWidth * 0.7);
    						surfaceHeight = surfaceHeight - 48;
    					} // if
    				} // if

    				float scaleWidth = (float)vWidth / surfaceWidth;
                    float scaleHeight = (float)vHeight / surfaceHeight;
                    if( !(scaleWidth > scaleHeight) )
                        scaleWidth = scaleHeight;
                    lp.width = (int)(vWidth / scaleWidth);
                    lp.height = (int)(vHeight / scaleWidth);

                    App.d("surfaceHolder:"+lp.width+","+lp.height);

                    // The computed size goes to the surface buffer through setFixedSize; the
                    // layout params object is only written, not reapplied.
                    surfaceHolder.setFixedSize(lp.width, lp.height);

                    videoWidth = vWidth;
                    videoHeight = vHeight;

                    App.d("videoView:"+surfaceWidth+","+surfaceHeight);
                }
    		}); // handler.post
    	} // if
    }

	public void setFullScreenLayout(boolean isFullScreen) {
		// The isFullScreen argument is not read; tablets rescale because hiding or showing the
		// mount container changes the available width.
		delayHidePlayerBar();

		if( CompatibilityUtil.isTablet() ) {
			scaleVideoSize(videoWidth, videoHeight);
		} // if
	}

    /**
     * Recurses depth first, clearing each view's background callback before its parent removes its
     * children.
     */
    protected void unbindDrawables(View view) {
    	if( view.getBackground() != null ) {
			view.getBackground().setCallback(null);
    	} // if

    	if( view instanceof ViewGroup ) {
    		for( int i = 0; i < ((ViewGroup) view).getChildCount(); i++ ) {
    			unbindDrawables(((ViewGroup) view).getChildAt(i));
    		} // for

    		((ViewGroup) view).removeAllViews();
    	} // if
    }

    //	Click event
    private OnClickListener viewFullScreenOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Window windows = activity.getWindow();
			ActionBar actionBar = activity.getSupportActionBar();
			// Used only on tablets, where the mount container and action bar are hidden in full
			// screen and shown again when leaving it.
			LinearLayout containerMountFragment = (LinearLayout) activity.findViewById(R.id.mount_frag_container);

			// App.currentLayout is set together with the window flags (FULLSCREEN_LAYOUT with
			// FLAG_FORCE_NOT_FULLSCREEN, NORMAL_LAYOUT with FLAG_FULLSCREEN) and must stay in
			// step with them.
			// Tablets also hide or show the mount container and action bar.
			if( ! App.isFullScreen() ) {
				if( CompatibilityUtil.isTablet() ) {
					containerMountFragment.setVisibility(View.GONE);
				} // if

				if( CompatibilityUtil.isTablet() ) {
					if( actionBar != null ) {
						actionBar.hide();
					} // if
				} // if

				viewFullScreen.setVisibility(View.VISIBLE);
				viewSmallScreen.setVisibility(View.INVISIBLE);

				windows.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				windows.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				App.currentLayout = App.FULLSCREEN_LAYOUT;
			} else {
				if( CompatibilityUtil.isTablet() ) {
					containerMountFragment.setVisibility(View.VISIBLE);
				} // if

				if( CompatibilityUtil.isTablet() ) {
					if( actionBar != null ) {
						actionBar.show();
					} // if
				} // if

				viewFullScreen.setVisibility(View.INVISIBLE);
				viewSmallScreen.setVisibility(View.VISIBLE);

				windows.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				windows.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

				App.currentLayout = App.NORMAL_LAYOUT;
			} // if
		}
	};

    private OnClickListener containerOnClick = new OnClickListener() {
		@Override
    	public void onClick(View view) {
    		// Taps on the bar itself restart the eight second countdown so the bar stays up while
    		// in use.
    		delayHidePlayerBar();
    	}
    };

    private OnClickListener viewPlayerOnClick = new OnClickListener() {
    	@Override
    	public void onClick(View view) {

    		// No player means the last load failed or was released, so a tap starts a fresh load
    		// instead of toggling.
    		if (player == null) {
    			playMedia();
    		} else {
    			// The icon shows the action the next tap will perform: play while paused, pause
    			// while playing.
    			if (player.isPlaying()) {
    				viewPlay.setImageResource(R.drawable.play);
    				player.pause();
    			} else {
    				viewPlay.setImageResource(R.drawable.pause);
    				player.start();
    			}
    		}
    	}
	};

	private OnClickListener viewVolumeOnClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Toggles mute by reading the live stream volume. Example: volume 7 is saved and set
			// to 0; the next tap reads 0 and restores 7. If the volume was already 0 and nothing
			// was saved, the restore sets 0 again.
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
		public void onClick(View view) {
			// The lock is set before switching tracks and is cleared in onPostExecute or
			// onCancelled, so repeated taps are ignored until the loading task ends.
			if (!buttonLocker) {
				buttonLocker = true;
				playNext();
			}
		}
	};

	private OnClickListener viewPrevOnClick = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (!buttonLocker) {
				buttonLocker = true;
				playPrev();
			}
		}
	};

	private OnTouchListener viewSeekbarOnTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Returning false lets the SeekBar process the touch as usual.
			delayHidePlayerBar();
			return false;
		}
	};

    private OnClickListener viewRootOnClick = new OnClickListener() {
		@Override
    	public void onClick(View view) {
    		// Only GONE and VISIBLE are used for the header, so this toggles the bar on each tap
    		// outside the controls.
    		if( viewHeader.getVisibility() != View.VISIBLE ) {
    			showPlayerBar();
    		} else {
    			hidePlayerBar();
    		} // if
    	}
	};

    /**
     * App.currentShowPosition must be a valid index into App.showNodes; a null or empty list
     * leaves currentNode and the title unchanged.
     */
    private void createPlayList() {
    	playList = App.showNodes;

        if( ( playList != null ) && ( playList.size() != 0 ) ) {
            currentNode = playList.get(App.currentShowPosition);
            viewTitle.setText(currentNode.getName());
        	viewDescription.setVisibility(View.GONE);
            viewDescription.setText("");
            mediaType = MediaUtil.getMediaType(currentNode.getName());

            // Overwrites the cleared, hidden description only when the node is audio; video keeps
            // it hidden.
            setAudioInfo();
        } // if

    }

    /**
     * Audio never auto-hides its bar. Interrupt wakes the old timer from its sleep, and the stop
     * flag covers a timer that has already finished sleeping but not yet checked the flag.
     */
    private void delayHidePlayerBar() {
    	if( ! ( App.currentShowFileType instanceof AudioFileP ) ) {
	    	if( threadHidePlayerBar != null ) {
	    		threadHidePlayerBar.requestStop();
	    		threadHidePlayerBar.interrupt();
	    		threadHidePlayerBar = null;
	    	} // if

	    	threadHidePlayerBar = new DelayHidePlayerBar();
	    	threadHidePlayerBar.start();
    	} // if
    }

    private void hidePlayerBar() {
    	// Starts the fade-out on both bars, then marks them GONE so showPlayerBar's check sees
    	// them as hidden.
    	if( viewHeader.getVisibility() != View.GONE ) {
    		viewHeader.startAnimation(fadeOutMoveUpAnimation);
    		viewFooter.startAnimation(fadeOutMoveDownAnimation);

    		viewHeader.setVisibility(View.GONE);
    		viewFooter.setVisibility(View.GONE);
    	} // if
    }

    private void playMedia() {
        cancelRetrieveData();
        startRetrieveData();
    }

    /**
     * Wraps forward: with 3 items, position 2 becomes 3, which is past the last index 2, so it
     * resets to 0. Needs a non-empty playList.
     */
    private void playNext() {
    	delayHidePlayerBar();

    	App.currentShowPosition++;

        if( App.currentShowPosition > playList.size() - 1 )
            App.currentShowPosition = 0;

        currentNode = playList.get(App.currentShowPosition);
        viewTitle.setText(playList.get(App.currentShowPosition).getName());

    	setAudioInfo();
        playMedia();
    }

    /**
     * Wraps backward: position 0 becomes -1 and resets to the last index, size minus 1.
     */
    private void playPrev() {
    	delayHidePlayerBar();

    	App.currentShowPosition--;

        if( App.currentShowPosition < 0 )
            App.currentShowPosition = playList.size() - 1;

        currentNode = playList.get(App.currentShowPosition);
        viewTitle.setText(playList.get(App.currentShowPosition).getName());

        setAudioInfo();
        playMedia();
    }

    private void resetImageViewToCover() {
    	resetImageViewToCover(null);
    }

    /**
     * A null bitmap falls back to the default cover drawable.
     */
    private void resetImageViewToCover(Bitmap coverArt) {
		if (coverArt == null)
			viewCover.setImageResource(R.drawable.cover);
		else
			viewCover.setImageBitmap(coverArt);

    	viewCover.setScaleType(ScaleType.CENTER_INSIDE);
		viewCover.setVisibility(View.VISIBLE);
    }

    /**
     * Joins artist and album with one space, skipping empty parts. Example: artist "A", album "B"
     * gives "A B"; an empty artist gives "B"; both empty gives an empty but visible line. Both
     * getters must return non-null strings.
     */
    private void setAudioInfo() {
    	if( currentNode instanceof AudioFileP ) {
        	String descriptionText = "";

        	if( ! ( (AudioFileP)currentNode ).getArtist().equals("") )
        		descriptionText = ( (AudioFileP)currentNode ).getArtist();

        	if( ! ( (AudioFileP)currentNode ).getAlbumTitle().equals("") ) {
            	if( ! descriptionText.equals("") )
            		descriptionText += " ";

            	descriptionText += ( (AudioFileP)currentNode ).getAlbumTitle();
        	} // if

        	viewDescription.setVisibility(View.VISIBLE);
            viewDescription.setText(descriptionText);
    	} // if
    }

    /**
     * The argument is milliseconds. Example: 3725000 becomes 3725 seconds, 1 hour 2 minutes 5
     * seconds, shown "01:02:05"; 65000 shows "01:05" because the hour part appears only when
     * nonzero.
     */
    private void setTime(int sec, TextView view) {
    	sec = sec / 1000;

	    int hour = sec / 3600;
	    int min = (sec % 3600) / 60;
	    int ss = (sec % 3600) % 60;

	    DecimalFormat myFormat = new DecimalFormat("00");

	    String strTime = "";
	    if (hour > 0) {
		    strTime += myFormat.format(hour) + ":";
	    }
	    strTime +=  myFormat.format(min)+ ":" + myFormat.format(ss);
	    view.setText(strTime);
    }

    private void showPlayerBar() {
        // Animates in only when the header is GONE; a visible bar is not re-animated, but the
        // window flags and timer below still apply.
        if( viewHeader.getVisibility() == View.GONE ) {
            viewHeader.setVisibility(View.VISIBLE);
            viewFooter.setVisibility(View.VISIBLE);

        	viewHeader.startAnimation(fadeInMoveDownAnimation);
        	viewFooter.startAnimation(fadeInMoveUpAnimation);
        } // if

        // Showing the bar always switches the window to FLAG_FULLSCREEN with currentLayout
        // NORMAL_LAYOUT, hides both screen buttons and starts the hide timer.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		App.currentLayout = App.NORMAL_LAYOUT;

        viewFullScreen.setVisibility(View.INVISIBLE);
        viewSmallScreen.setVisibility(View.INVISIBLE);

        delayHidePlayerBar();
    }

    /**
     * On platforms where execute runs tasks one after another, the new task's background work
     * waits until a cancelled one returns.
     */
    private void startRetrieveData() {
        cancelRetrieveData();
        playMediaAsyncTask = new PlayMediaAsyncTask();
        playMediaAsyncTask.execute();
    }

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
         @Override
         public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
         }

         @Override
         public void surfaceCreated(SurfaceHolder holder) {
             surfaceCreated = true;
             App.d("surfaceCreated");

        	 if( App.currentShowFileType instanceof VideoFile ) {
	             // A non-null player means a load already produced one, so it is not restarted
	             // just because the surface came back.
	             if( player == null ) {
	                 playMedia();
        		 } // if
        	 } // if
         }

         @Override
         public void surfaceDestroyed(SurfaceHolder holder) {
             // Cleared so the next load waits again for a new surface before attaching the player
             // to it.
             surfaceCreated = false;
         }
    };

    private void cancelRetrieveData() {
        if( playMediaAsyncTask != null ) {
            // cancel(true) interrupts the background thread, which ends the surface wait early;
            // onCancelled then runs instead of onPostExecute.
            playMediaAsyncTask.cancel(true);
            playMediaAsyncTask = null;
        }
    }

    /**
     * A true result means the player field holds a prepared player; false means the load failed,
     * was interrupted or was cancelled.
     */
    private class PlayMediaAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog loadingDialog;
        protected DelayPlayNext threadDelayPlayNext;
        private NodeManager manager;

		private Bitmap coverArt = null;

        public PlayMediaAsyncTask() {
            // Built in the constructor, on the main thread from startRetrieveData, so the dialog's
            // window is created there.
            loadingDialog = LoadingDialog.createDialog(activity, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
        		int timeWaiting = 0;

        		coverArt = null;
            	// wait up to about one second for the surface to be created
            	while( !surfaceCreated && timeWaiting < 10 ) {
            		Thread.sleep(100);
            		timeWaiting++;
            	} // while

            	// The manager is kept only for the WebDAV cover-art check; the encoded path is
            	// what the player and tag reader open.
            	manager = NodeManagerFactory.create();
                String path = NodeManagerFactory.create().getFullPath(currentNode);
                String readMediaPath = NodeManagerFactory.create().encodePath(path);
            	App.d("readMediaPath:" + readMediaPath);
			    // Assigned to the shared field before preparing, so a newer task or onHide can see
			    // and release it while this thread blocks.
			    player = new MediaPlayer();
			    player.setOnPreparedListener(preparedListener);
			    player.setOnVideoSizeChangedListener(videoSizeChangedListener);
			    player.setAudioStreamType(AudioManager.STREAM_MUSIC);

			    if( App.currentShowFileType instanceof VideoFile ) {
				    player.setDisplay(surfaceHolder);
			    } else if( manager instanceof WebdavNodeManager && App.currentShowFileType instanceof AudioFileP ) {
					if( ((WebdavNodeManager)manager).hasCoverArt(currentNode) ) {
				        coverArt = ((WebdavNodeManager)manager).getCoverArt(currentNode);
				    } // if
		        } else {
	                // Takes the text after the last dot, lower-cased; "/music/Song.MP3" gives
	                // "mp3". With no dot, lastIndexOf gives -1 and the whole path is used.
	                String suf = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
	                if( suf.equals("m4a") || suf.equals("mp3") || suf.equals("mid") || suf.equals("xmf") || suf.equals("ogg") || suf.equals("wav") ) {
			        	try {
		                	// Tags are read from the encoded path as a local file; any failure is
		                	// swallowed and the cover stays null.
		                	AudioFile file = AudioFileIO.read(new File(readMediaPath));
		                	Tag tag = file.getTag();

		                	if( tag != null ) {
								// Every artwork is written to the same cache file, so the file
								// ends up holding the last one in the list.
								for( Artwork artwork : tag.getArtworkList() ) {
								    byte[] bytes = artwork.getBinaryData();
								    File cacheFile = new File(App.cacheDirectory, "cover.jpg");
								    FileOutputStream out = new FileOutputStream(cacheFile.getAbsolutePath());
								    out.write(bytes);
								    out.flush();
								    out.close();
								} // for

								coverArt = MediaUtil.decodeFile(new File(App.cacheDirectory, "cover.jpg"));
		                	} // if
			        	} catch (Exception e) {
			        	} // try
	                } // if
		        } // if

			    player.setScreenOnWhilePlaying(true);
			    player.setDataSource(readMediaPath);
			    // Blocks until the source is ready; a bad path or source throws and the task
			    // returns false.
			    player.prepare();

			    // Cancelling cannot stop a blocking prepare, so a cancelled task releases the
			    // player it made here.
			    if( isCancelled() && ( player != null ) ) {
				    player.release();
				    player = null;
				    return false;
			    } // if

			    return true;
            } catch (InterruptedException e) {

            } catch (Exception e) {
            	App.printStackTrace(e);
            } // try

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	// Unlocks the next and previous buttons whatever the outcome, after the dialog is
        	// gone.
        	buttonLocker = false;
            loadingDialog.dismiss();

            // On failure the controls go back to the play state and the player is released, so a
            // tap on play triggers a new load.
            if( !result ) {
                viewPlay.setTag("play");
                viewPlay.setImageResource(R.drawable.play);

                if( player != null ) {
                    player.seekTo(0);
                    player.reset();
                    player.release();
                    player = null;
                } // if

                viewSurface.destroyDrawingCache();
                viewSurface.setVisibility(View.GONE);

                viewSeekbar.setProgress(0);

             	showPlayerBar();
            } else {
            	player.start();

            	/** Set media time to show **/
            	totalSec = player.getDuration();
            	setTime(totalSec, viewProgressMax);
            	viewSeekbar.setMax(totalSec);

            	/** Set seekbar to change time when seek changed **/
            	if( seekbarThread != null )
            		seekbarThread.interrupt();
            	seekbarThread = new Thread(new SeekBarRunnable());
    			seekbarThread.start();

				viewSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player; progress set by the polling thread just
						// updates the time label below.
						if (fromUser) {
							if (player != null) {
								player.seekTo(progress);
							}

							viewSeekbar.setProgress(progress);
							delayHidePlayerBar();
						}
						setTime(progress, viewProgress);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						delayHidePlayerBar();
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						delayHidePlayerBar();
					}
				});

				player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

					@Override
					public void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {
    					// Scales the buffered percent to the millisecond range: 200000 ms at 25
    					// percent gives 50000. The product stays within an int while the duration
    					// is under about 21474836 ms, roughly six hours.
    					viewSeekbar.setSecondaryProgress(totalSec * percent / 100);
					}
				});

				player.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						// Completion starts a thread that waits two seconds and then advances to
						// the next item.
						threadDelayPlayNext = new DelayPlayNext();
						threadDelayPlayNext.start();
					}
				});

				// Shows the cover read during loading, or the default when none was found.
				if( App.currentShowFileType instanceof AudioFileP )
					resetImageViewToCover(coverArt);

                super.onPostExecute(result);
            }
        }

        @Override
        protected void onPreExecute() {
            // A failure to show the loading dialog is ignored so loading still proceeds.
            try {
                loadingDialog.show();
            } catch (Exception ex) {

            }

            // Runs on the main thread before the background step, so the old player is gone before
            // a new one is built.
            if( player != null ) {
            	player.release();
            	player = null;
            } // if

	        if( App.currentShowFileType instanceof AudioFileP ) {
	        	resetImageViewToCover();
	        } // if

            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so its dialog and the lock end here.
            buttonLocker = false;
            loadingDialog.dismiss();
        }

    }

    /**
     * Copies the player position into the seek bar once a second until the field is null, the
     * position reaches totalSec, or the thread is interrupted; other errors, such as a player
     * released mid-poll, are logged.
     */
    private class SeekBarRunnable implements Runnable {

		@Override
		public void run() {
            try {

                /** Seekbar is changing by time until media is ended **/
                while (player != null && player.getCurrentPosition() < totalSec) {
                    currentSec = player.getCurrentPosition();
                    viewSeekbar.setProgress(currentSec);
                    Thread.sleep(1000);
                }

            } catch (InterruptedException e){

            } catch (Exception e) {
            	App.printStackTrace(e);
            } // try

		}

    }

    /**
     * Hides the bar eight seconds after the last interaction unless requestStop or an interrupt
     * comes first.
     */
    private class DelayHidePlayerBar extends Thread {
    	private boolean stop = false;

    	public void requestStop() {
    		stop = true;
    	}

    	@Override
    	public void run() {
    		try {
    			Thread.sleep(8000);

    			if( ! stop ) {
    				uiHandler.post(new Runnable() {
						@Override
						public void run() {
		        			hidePlayerBar();
						}
					});
    			} // if

    		} catch (InterruptedException e) {

    		} // try
    	} // run

    }

    private class DelayPlayNext extends Thread {
        @Override
        public void run() {
            // Waits 2 seconds on this thread after a track completes, then advances on the main
            // thread with playNext, which wraps around the playlist.
            try {

                Thread.sleep(2000);
                // playNext changes views and starts an AsyncTask, so it is posted to the main
                // thread rather than run here.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        playNext();
                    }
                });

            } catch (InterruptedException e) {

            } // try
        }
    }

}
