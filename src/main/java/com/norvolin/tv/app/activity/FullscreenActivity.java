/*
 * Plays one video stream full screen with a MediaPlayer and lays a ViewFlipper of panels over it
 * (empty, buttons, volume, channel gallery, loading pages), switched by keys, clicks and touches.
 * playCurrentStream resets the player for the intent's stream. It enables looping for live streams
 * (Duration <= 0) or a timeline for on-demand ones, then starts at once or keeps the URL until
 * surfaceCreated. The prepared, buffering and error callbacks decide when the loading page ends
 * and when the stream restarts. Player commands run on a single-thread executor and view changes
 * go through mainHandler, where MSG_HIDE returns the flipper to the empty panel after a timeout.
 * Stopping, losing the surface or the screen turning off finishes the activity.
 */
package com.norvolin.tv.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torbedor.tv.ChannelListAdapter;
import com.torbedor.tv.ClipListAdapter;
import com.torbedor.tv.database.VideoStream;
import com.torbedor.tv.generic.CastProvider;
import com.torbedor.tv.generic.ChannelProvider;
import com.torbedor.tv.generic.TvApplication;
import com.torbedor.tv.utils.AbstractController;
import com.torbedor.tv.utils.AdController;
import com.torbedor.tv.utils.ChannelsController;
import com.torbedor.tv.utils.ScaleController;
import com.torbedor.tv.utils.VolumeController;
import com.norvolin.tv.tv3gtv_by.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own listener for the player, the video surface, the seek bar, clicks and touches,
 * and implements the Hideable scheduleHide/cancelHide pair.
 */
public class FullscreenActivity extends ChannelsController.ChannelsBrowserActivity
    implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback,
    SeekBar.OnSeekBarChangeListener, View.OnClickListener, AbstractController.Hideable, View.OnTouchListener  {

  private static final String SCALE_MODE = "ScaleMode";
  /**
   * Preference key for the quality choice; absent means normal quality.
   */
  private static final String LOW_QUALITY = "LOW_QUALITY";
  private static final int DIALOG_LOADING = 1;
  /**
   * Counted per stream in mctErrors, which playCurrentStream resets.
   */
  private static final int ERRORS_MAX = 3;

  private VideoStream mCurrentStream;
  private VideoStream.Session mCurrentSession;

  /**
   * Set in onPrepared; until then buffering updates go to the loading page instead of the seek
   * indicator.
   */
  private boolean mPlayerPrepared;
  /**
   * mPlayerBuffering and mPlayerSeeking are the two inputs that showSeekIndicator combines with
   * mPaused.
   */
  private boolean mPlayerBuffering;
  private boolean mPlayerSeeking;

  private SeekBar mTimeline;
  private ImageView qualityButton;
  private View mSeekIndicator;
  private ImageView mPauseButton;
  /**
   * Last state applied by showSeekIndicator, so the views are only touched when the state changes.
   */
  private boolean mShowSeekIndicator;

  /**
   * Becomes true once buffering reports progress or playback is seen. It decides whether
   * onPrepared ends the loading page at once or polls with MSG_CHECK.
   */
  private boolean mBufferingComplete;
  private boolean mPaused;

  private ChannelsController mChannels;

  private View mVodControls;
  private TextView mPreviewTitle;

  private AdController mAdController;
  private VolumeController volumeController;
  private ViewFlipper viewFlipper;

  private View mWaitIndicator;

  /**
   * True while the user drags the seek bar, so position updates go to the secondary progress and
   * the thumb stays under the finger.
   */
  private boolean mTracking;
  /**
   * Written on the UI thread, then read by mSeekWorker on the executor.
   */
  private int mSeekTo;

  private final MediaPlayer mPlayer = new MediaPlayer();

  private ScaleController mScaleController;

  /**
   * Passed to showLoadingPage; only onNewIntent sets it from an intent.
   */
  private boolean mSkipBanner;

  /**
   * Created with the activity on the main thread, so every message below runs on that thread.
   */
  private final Handler mainHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // Polls every 200 ms while the loading page is shown until the player reports playing,
        // then ends it; polling stops once the ad controller is no longer shown.
        case MSG_CHECK:
          if (mAdController.isShown()) {
            if (mPlayer.isPlaying()) {
              hideLoadingPage();
              mBufferingComplete = true;
            } else
              sendEmptyMessageDelayed(MSG_CHECK, 200);
          }
          break;
        case MSG_HIDE:
          // While the wait indicator is visible the hide is postponed by another PIP_HIDE_TIME_MS
          // and retried.
          if (mWaitIndicator.isShown()) {
            sendEmptyMessageDelayed(MSG_HIDE, PIP_HIDE_TIME_MS);
          } else {
            showView(R.id.fullscreen_main_empty);

            // don't update preview gallery while it is hidden
            if (mChannels != null)
              mChannels.mPreview.Pause();
          }
          break;
        case MSG_SEEK:
          // Forms a loop with mProgressWorker: the worker posts MSG_SEEK, and this case updates
          // the bar and schedules the worker again after 200 ms. The loop ends once the timeline
          // is not shown.
          if (mTimeline.isShown()) {
            try {
              final int pos = mPlayer.getCurrentPosition();
              if (mTracking)
                mTimeline.setSecondaryProgress(pos);
              else
                mTimeline.setProgress(pos);
            } catch (Exception ignore) {}
            mExecutor.schedule(mProgressWorker, SEEKBAR_UPDATE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
          }
          break;
        default:
          super.handleMessage(msg);
      }
    }
  };

  /**
   * Registered in onCreate and unregistered in onDestroy.
   */
  private final BroadcastReceiver screenOffReceiver = new ScreenReceiver();

  /**
   * Player calls throw IllegalStateException in the wrong player state (for example right after
   * reset), so each worker swallows failures.
   */
  private final Runnable mPauseWorker = new Runnable() {
    @Override
    public void run() {
      try {
        mPlayer.pause();
      } catch(Throwable ignore) {
      }
    }
  };

  private final Runnable mResumeWorker = new Runnable() {
    @Override
    public void run() {
      try {
        mPlayer.start();
      } catch(Throwable ignore) {
      }
    }
  };

  private final Runnable mProgressWorker = new Runnable() {
    @Override
    public void run() {
      try {
        final Message msg = mainHandler.obtainMessage(MSG_SEEK); 
        msg.arg1 = mPlayer.getCurrentPosition();
        mainHandler.sendMessage(msg);
      } catch(Throwable ignore) {
      }
    }
  };

  private final Runnable mSeekWorker = new Runnable() {
    @Override
    public void run() {
      try {
        mPlayer.seekTo(mSeekTo);
      } catch(Throwable ignore) {
      }
    }
  };

  /**
   * One thread, so player commands run in the order they are submitted.
   */
  private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
  /**
   * mSurfaceReady and mDelayedUrl pass a URL from playCurrentStream to surfaceCreated when the
   * surface does not exist yet.
   */
  private boolean mSurfaceReady;
  private String mDelayedUrl;
  private int mctErrors;

  /**
   * Only a different stream switches playback. The old session's stats go first, because sendStats
   * clears mCurrentSession before playCurrentStream creates the new one.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    final VideoStream newStream = VideoStream.getVideoStream(intent);
    if (newStream != null && !newStream.equals(mCurrentStream)) {
      sendStats();
      mSkipBanner = VideoStream.skipBanner(intent);
      mCurrentStream = newStream;
      playCurrentStream();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Turning the screen off ends playback by finishing the activity.
    registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

    final Window window = getWindow();
    // Opaque window with no background under the video; the screen stays on while this window is
    // visible.
    window.setFormat(PixelFormat.OPAQUE);
    window.setBackgroundDrawable(null);
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
      | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    );
    setContentView(R.layout.fullscreen_main2);

    mScaleController = new ScaleController(this);
    final SurfaceHolder holder = mScaleController.VideoView.getHolder();
    // Older Android versions need push buffers for a MediaPlayer display surface; newer ones
    // ignore the setting.
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    holder.addCallback(this);

    // Listeners are set before any data source, so no player callback arrives unhandled.
    mPlayer.setOnVideoSizeChangedListener(mScaleController);
    mPlayer.setOnPreparedListener(this);
    mPlayer.setOnCompletionListener(this);
    mPlayer.setOnSeekCompleteListener(this);
    mPlayer.setOnBufferingUpdateListener(this);
    mPlayer.setOnErrorListener(this);

    viewFlipper = (ViewFlipper) findViewById(R.id.fullscreen_main_flipper);
    mAdController = new AdController(this, viewFlipper);

    findViewById(R.id.fullscreen_main_empty).setOnClickListener(this);

    final View buttonsView = findViewById(R.id.fullscreen_main_buttons);
    qualityButton = (ImageView) buttonsView.findViewById(R.id.fullscreen_buttons_quality);
    qualityButton.setOnClickListener(this);

    mVodControls = findViewById(R.id.vod_controls);
    mSeekIndicator = findViewById(R.id.video_waiting);

    mPauseButton = (ImageView) mVodControls.findViewById(R.id.fullscreen_buttons_pause);
    mPauseButton.setOnClickListener(this);
    mTimeline = (SeekBar) mVodControls.findViewById(R.id.timeline);
    mTimeline.setOnSeekBarChangeListener(this);

    // If the surface is not created yet, playCurrentStream stores the URL in mDelayedUrl for
    // surfaceCreated.
    mCurrentStream = VideoStream.getVideoStream(getIntent());
    playCurrentStream();

    final View channelsView = findViewById(R.id.fullscreen_main_channels);
    channelsView.setOnClickListener(this);
    mWaitIndicator = findViewById(R.id.mrss_waiting);

    final View volumeView = findViewById(R.id.fullscreen_main_volume);
    volumeView.setOnClickListener(this);
    ImageView volume = (ImageView)volumeView.findViewById(R.id.volume);
    final ImageView volumeIcon = (ImageView)volumeView.findViewById(R.id.volume_icon);
    volumeController = new VolumeController(this, volume, this, volumeIcon);

    // buttons
    buttonsView.setOnClickListener(this);
    buttonsView.findViewById(R.id.fullscreen_buttons_grid).setOnClickListener(this);
    buttonsView.findViewById(R.id.fullscreen_buttons_volume).setOnClickListener(this);
    buttonsView.findViewById(R.id.fullscreen_buttons_exit).setOnClickListener(this);
  }

  @Override
  public boolean onSearchRequested() {
    // Ignore search button
    return true;
  }

  /**
   * Restarts playback of mCurrentStream from scratch. For example, an empty Url with a set UrlLow
   * hides the quality button and stores low quality, so isLowQuality then returns true and the
   * session is opened low. When both URLs are set, the stored preference decides.
   */
  private void playCurrentStream() {
    hideStatusBar();

    // The player must be back in the idle state before a new data source can be set.
    mPlayer.reset();

    final boolean onlyOneStream = TextUtils.isEmpty(mCurrentStream.Url)
        || TextUtils.isEmpty(mCurrentStream.UrlLow);
    if(onlyOneStream) {
      qualityButton.setVisibility(View.GONE);
      setLowQuality(TextUtils.isEmpty(mCurrentStream.Url));
    } else
      qualityButton.setVisibility(View.VISIBLE);

    final boolean low = isLowQuality();
    mCurrentSession = mCurrentStream.newSession(this, low);
    // A bad session URL ends the activity without touching the player.
    if (mCurrentSession.IsBadUrl()) {
      Toast.makeText(this, R.string.cannot_open_channel, Toast.LENGTH_SHORT).show();
      finish();
    } else {
      mAdController.showLoadingPage(
          mCurrentStream,
          low,
          mSkipBanner);
      cancelHide();

      // Duration is in seconds and the timeline in milliseconds to match getCurrentPosition; 90 s
      // gives a maximum of 90000.
      if(mCurrentStream.Duration > 0) {
        mPlayer.setLooping(false);
        mTimeline.setProgress(0);
        mTimeline.setMax(mCurrentStream.Duration * 1000);
        mVodControls.setVisibility(View.VISIBLE);
      } else {
        mPlayer.setLooping(true);
        mVodControls.setVisibility(View.GONE);
      }

      // Per-stream state is cleared so errors and flags from the previous stream do not carry
      // over.
      mctErrors = 0;
      mPlayerPrepared = false;
      mPlayerSeeking = false;
      mPlayerBuffering = false;
      mBufferingComplete = false;
      mPaused = false;

      final String url = mCurrentSession.getUrl();
      if(mSurfaceReady)
        startStream(url);
      else
        mDelayedUrl = url;

      mScaleController.selectChannel(mCurrentStream.ChannelId);
      qualityButton.setImageLevel(low ? 1 : 0);
      mPauseButton.setImageLevel(0);
      showSeekIndicator();
    }
  }

  private void startStream(String url) {
    try {
      // A null URL keeps the data source already set and only prepares again; used for restarts
      // after completion. A failure counts as a player error.
      if(url != null)
        mPlayer.setDataSource(url);
      // prepareAsync returns at once; onPrepared or onError follows later.
      mPlayer.prepareAsync();
    } catch (Throwable e) {
      e.printStackTrace();
      onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  /**
   * Clearing the field makes stats go out at most once per session and makes repeated calls
   * harmless.
   */
  private void sendStats() {
    if(mCurrentSession != null) {
      mCurrentSession.sendStats();
      mCurrentSession = null;
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    mSurfaceReady = true;
    // Playing starts here when playCurrentStream ran before the surface existed.
    mPlayer.setDisplay(holder);
    mPlayer.setScreenOnWhilePlaying(true);
    if(mDelayedUrl != null) {
      startStream(mDelayedUrl);
      mDelayedUrl = null;
    }
  }

  /**
   * Losing the surface ends the activity; the player is reset first so playback stops.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    try {
      mPlayer.reset();
    } catch(Throwable ignored) {}
    finish();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override
  public void onPrepared(MediaPlayer mp) {
    // A null player leaves the flag as it was, so such a call only re-checks an earlier prepare.
    if(mp != null) mPlayerPrepared = true;

    // Playback does not start while the ad controller is waiting; a later call with the flag
    // already set can start it.
    if (mPlayerPrepared && !mAdController.IsWaiting()) {
      mExecutor.submit(mResumeWorker);
      if (mBufferingComplete)
        hideLoadingPage();
      else
        mainHandler.sendEmptyMessageDelayed(MSG_CHECK, 200);
    }
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    // Before prepare, the percent is shown on the loading page and any positive value marks
    // buffering complete. After that, 40 sets buffering, 97 clears it, and 0 means buffering only
    // when not playing.
    if (mPlayerPrepared) {
      boolean playing = mp.isPlaying();
      if (mBufferingComplete) {
        mPlayerBuffering = percent > 0 ?
            (percent < 95) :
            !playing;
        showSeekIndicator();
      } else if (playing) {
        if (mAdController.isShown())
          hideLoadingPage();
        mBufferingComplete = true;
      }
    } else {
      mAdController.showBuffering(percent);
      mBufferingComplete |= percent > 0;
    }
  }

  @Override
  public void onSeekComplete(final MediaPlayer mp) {
    mPlayerSeeking = false;
    showSeekIndicator();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Live streams prepare again with the same source (null URL); on-demand streams end the
    // activity.
    if (mCurrentStream.Duration <= 0)
      startStream(null);
    else
      finish();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.w("onError", "what" + what + " extra" + extra);
    // Each error restarts the stream until ERRORS_MAX is reached. With 3, the first two errors
    // restart and the third ends the activity. Returning true keeps onCompletion from being
    // called. Only reset leaves the error state, and it clears the source and looping.
    if(++mctErrors < ERRORS_MAX) {
      mPlayer.reset();
      mPlayer.setLooping(mCurrentStream.Duration <= 0);
      startStream(mCurrentSession.getUrl());
    } else {
      Toast.makeText(this, R.string.cannot_open_channel, Toast.LENGTH_SHORT).show();
      finish();
    }
    return true;
  }

  @Override
  public void scheduleHide() {
    // Default timeout is 5 s.
    scheduleHideInternal(DEFAULT_HIDE_TIMEOUT_MS);
  }

  @Override
  public void cancelHide() {
    mainHandler.removeMessages(MSG_HIDE);
  }

  /**
   * Cancelling first keeps at most one MSG_HIDE pending; a timeout of 0 hides on the next pass of
   * the main loop.
   */
  private void scheduleHideInternal(final int t) {
    cancelHide();
    mainHandler.sendEmptyMessageDelayed(MSG_HIDE, t);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The executor is shut down first so queued player commands do not run against the reset
    // player. The executor cannot be restarted, so the activity finishes.
    mExecutor.shutdownNow();
    try {
      mPlayer.reset();
    } catch(Throwable ignored) {}
    sendStats();
    mAdController.finishLoadingPage();
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Released only here, after onStop has already reset it.
    mPlayer.release();
    unregisterReceiver(screenOffReceiver);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    mTracking = true;
    cancelHide();
  }

  /**
   * The seek runs on the executor; the secondary progress is cleared because it only showed the
   * playing position during the drag.
   */
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    mTracking = false;
    mPlayerSeeking = true;
    // When paused, the flag is set without showing the indicator, since showSeekIndicator hides it
    // while paused.
    if (mPaused)
      mPlayerBuffering = true;
    else
      showSeekIndicator();
    mSeekTo = seekBar.getProgress();
    mExecutor.submit(mSeekWorker);
    mTimeline.setSecondaryProgress(0);
    scheduleHide();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Any key release restarts the hide timer, with the longer timeout while the channel gallery
    // is shown.
    final View view = viewFlipper.getChildAt(viewFlipper.getDisplayedChild());
    if(view.getId() == R.id.fullscreen_main_channels)
      scheduleHideInternal(PIP_HIDE_TIME_MS);
    else
      scheduleHide();

    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        // Volume keys are handled in onKeyDown, so their release is consumed as well.
        return true;
      default:
        return super.onKeyUp(keyCode, event);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Keys are handled according to the panel the flipper currently shows.
    final View view = viewFlipper.getChildAt(viewFlipper.getDisplayedChild());
    final int viewId = view.getId();

    switch (viewId) {
      // swallow all keys but back while the loading page is shown
      case R.id.fullscreen_main_loading_banner_down:
      case R.id.fullscreen_main_loading_banner_left:
      case R.id.fullscreen_main_loading_nobanner:
        if (event.getKeyCode() !=  KeyEvent.KEYCODE_BACK) {
          return true;
        }
    }

    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_BACK:
        switch (viewId) {
          case R.id.fullscreen_main_empty:
          case R.id.fullscreen_main_loading_nobanner:
          case R.id.fullscreen_main_loading_banner_down:
          case R.id.fullscreen_main_loading_banner_left:
            finish();
            return true;
          default:
            // Back on an overlay panel hides it at once instead of leaving.
            scheduleHideInternal(0);
            return true;
        }
      case KeyEvent.KEYCODE_DPAD_CENTER:
        switch (view.getId()) {
          case R.id.fullscreen_main_empty:
            showView(R.id.fullscreen_main_buttons);
            return true;
          case R.id.fullscreen_main_channels:
            return true;
          case R.id.fullscreen_buttons_pause:
            switchPlayPause();
            return true;
          case R.id.fullscreen_main_volume:
            volumeController.mute();
            return true;
          default: return false;
        }
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        switch (view.getId()) {
          case R.id.fullscreen_main_empty:
            showChannelsGallery();
            return true;
          default: return false;
        }
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
        switch (view.getId()) {
          case R.id.fullscreen_main_empty:
            showView(R.id.fullscreen_main_volume);
            return true;
          case R.id.fullscreen_main_volume:
            volumeController.changeLevel(event.getKeyCode());
            return true;
          default: return false;
        }
      case KeyEvent.KEYCODE_VOLUME_UP:
      // Volume keys change the level and bring up the volume panel from any panel except the
      // loading pages, which swallow them above.
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        volumeController.changeLevel(event.getKeyCode());
        showView(R.id.fullscreen_main_volume);
        return true;
      case KeyEvent.KEYCODE_MENU:
        switch (view.getId()) {
          case R.id.fullscreen_main_empty:
            showView(R.id.fullscreen_main_buttons);
            return true;
          default:
            scheduleHideInternal(0);
            return true;
        }
      default:
        return false;
    }
  }

  /**
   * Read from preferences on every call, so the latest toggle is always seen.
   */
  public boolean isLowQuality() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    return preferences.getBoolean(LOW_QUALITY, false);
  }

  public void setLowQuality(boolean value) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(LOW_QUALITY, value);
    editor.commit();
  }

  /**
   * Expects showChannelsGallery to have created mChannels and mPreviewTitle. The title shows the
   * channel's cast entry at the current time, or the channel name when there is none or it is
   * empty.
   */
  @Override
  public void onTvChannelSelected(Cursor cursor) {
    mChannels.ShowPreview(cursor);

    // retrieve current cast (if exists for channel)
    String cast = null;
    Cursor castCursor = CastProvider.managedQuery(this, 
        ChannelProvider.getChannelId(cursor), 
        System.currentTimeMillis()
    );
    if (castCursor != null) {
      if (castCursor.moveToFirst()) {
        cast = CastProvider.getCast(castCursor);
      }
      castCursor.close();
    }
    mPreviewTitle.setText(
        TextUtils.isEmpty(cast) ? ChannelProvider.getChannelName(cursor) : cast
    );
  }

  @Override
  public void onClick(View v) {
    // Cases that return skip the final scheduleHide: exit, the gallery (its own longer timer), the
    // quality restart, and taps on panel backgrounds, which hide at once.
    final int id = v.getId();
    System.out.println("FullscreenActivity.onClick: " + id);
    switch (id) {
      case R.id.fullscreen_buttons_volume:
        showView(R.id.fullscreen_main_volume);
        break;
      case R.id.fullscreen_buttons_exit:
        finish();
        return;
      case R.id.fullscreen_buttons_grid:
        showChannelsGallery();
        return;
      case R.id.fullscreen_buttons_quality:
        // The quality toggle sends the old session's stats before playCurrentStream opens a new
        // session at the other quality.
        setLowQuality(!isLowQuality());
        sendStats();
        playCurrentStream();
        return;
      case R.id.fullscreen_buttons_pause:
        switchPlayPause();
        break;
      case R.id.fullscreen_main_empty:
        showView(R.id.fullscreen_main_buttons);
        // Showing the buttons starts the timeline update loop through MSG_SEEK.
        mExecutor.submit(mProgressWorker);
        break;
      case R.id.fullscreen_main_channels:
      case R.id.fullscreen_main_buttons:
      case R.id.fullscreen_main_volume:
        scheduleHideInternal(0);
        return;
    }
    scheduleHide();
  }

  /**
   * Creates the channels controller on first use only. Clip images get the VOD area minus its
   * insets; for example, a width of 400 with insets of 10 and 10 gives 380.
   */
  private void showChannelsGallery() {
    showView(R.id.fullscreen_main_channels);
    if (mChannels == null) {
      mPreviewTitle = (TextView) findViewById(R.id.channel_info);
      mChannels = new ChannelsController(this, 
          new ChannelListAdapter(this,
              TvApplication.getLogoCache(), 
              R.layout.channel_item, false), 
          new ClipListAdapter(this, 
              mWaitIndicator, 
              R.layout.clip_item_fullscreen,
              R.drawable.vod_default_big,
              (int) getResources().getDimension(R.dimen.fullscreen_vod_width) 
                  - (int) getResources().getDimension(R.dimen.fullscreen_vod_inset_left)
                  - (int) getResources().getDimension(R.dimen.fullscreen_vod_inset_right),
              (int) getResources().getDimension(R.dimen.fullscreen_vod_height)
                  - (int) getResources().getDimension(R.dimen.fullscreen_vod_inset_top)
                  - (int) getResources().getDimension(R.dimen.fullscreen_vod_inset_bottom)
          )
      );
      // load and set saved gallery position
      mChannels.mGallery.loadPosition();

      mChannels.mGallery.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          FullscreenActivity.this.scheduleHideInternal(PIP_HIDE_TIME_MS);
          return false;
        }
      });

      // a touch beside all visible items hides the panel at once
      mChannels.mVodList.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          final Rect itemRect = new Rect();
          boolean hitleft = true;
          boolean hitRight = true;
          // hitleft stays true only if every visible item starts to the right of the touch x, and
          // hitRight only if every one ends to its left. Items spanning 100..500 with a touch at
          // 50 hide the panel and consume the event. With no visible items, any touch hides it.
          final int lastHit = (int) event.getX();
          final Gallery gallery = (Gallery)view;
          final int count = gallery.getChildCount();
          for (int i = 0; i < count; ++i) {
            final View ithView = gallery.getChildAt(i);
            if (ithView.getVisibility() == View.VISIBLE) {
              ithView.getHitRect(itemRect);
              if (itemRect.left <= lastHit)
                hitleft = false;
              if (itemRect.right >= lastHit)
                hitRight = false;
            }
          }
          boolean result;
          if (hitleft || hitRight) {
            result = true;
            FullscreenActivity.this.scheduleHideInternal(0);
          } else {
            FullscreenActivity.this.scheduleHideInternal(PIP_HIDE_TIME_MS);
            result = false;
          }
          return result;
        }
      });
    }
    // Resumed on every opening, because MSG_HIDE pauses the preview.
    mChannels.mPreview.Resume();
    scheduleHideInternal(PIP_HIDE_TIME_MS);
  }

  private void switchPlayPause() {
    final Runnable worker;
    // Toggles mPaused and tests the new value, so false becomes true and pauses. Resuming
    // re-checks the seek indicator, which stays hidden while paused.
    if (mPaused ^= true) {
      mPauseButton.setImageLevel(1);
      worker = mPauseWorker;
    } else {
      showSeekIndicator();
      mPauseButton.setImageLevel(0);
      worker = mResumeWorker;
    }
    mExecutor.submit(worker);
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Consumes the touch and hides the overlay immediately.
    scheduleHideInternal(0);
    return true;
  }

  private void showView(int id) {
    // Selects the first child with the id unless it is already displayed. An unknown id leaves the
    // flipper as it is but still hides the status bar.
    for (int i = 0; i < viewFlipper.getChildCount(); i++) {
      final View child = viewFlipper.getChildAt(i);
      if (child.getId() == id && viewFlipper.getDisplayedChild() != i) {
        viewFlipper.setDisplayedChild(i);
        break;
      }
    }
    // Only the buttons panel shows the status bar.
    switch (id) {
      case R.id.fullscreen_main_buttons:
        showStatusBar();
        break;
      default:
        hideStatusBar();
        break;
    }
  }

  private void hideStatusBar() {
    final WindowManager.LayoutParams attrs = getWindow().getAttributes();
    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    getWindow().setAttributes(attrs);
  }

  private void showStatusBar() {
    final WindowManager.LayoutParams attrs = getWindow().getAttributes();
    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setAttributes(attrs);
  }

  /**
   * A 1 ms timeout hides overlays almost at once; mCurrentSession must be set, as
   * playCurrentStream ensures.
   */
  private void hideLoadingPage() {
    scheduleHideInternal(1);
    mCurrentSession.play();
    mAdController.finishLoadingPage();
  }

  private void showSeekIndicator() {
    // The spinner takes the pause button's place while seeking or buffering, but never while
    // paused.
    boolean show = !mPaused && (mPlayerSeeking || mPlayerBuffering);
    if(show != mShowSeekIndicator) {
      mShowSeekIndicator = show;
      if(show) {
        mPauseButton.setVisibility(View.INVISIBLE);
        mSeekIndicator.setVisibility(View.VISIBLE);
      } else {
        mSeekIndicator.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Inner class so it can finish the enclosing activity.
   */
  public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        FullscreenActivity.this.finish();
    }
  }

  /**
   * Hide timeouts: 5 s by default and 10 s for the channel gallery; the MSG_ values are distinct
   * message codes for mainHandler.
   */
  private static final int DEFAULT_HIDE_TIMEOUT_MS = 5000;
  private static final int MSG_HIDE = 1;
  private static final int MSG_SEEK = 2;
  private static final int MSG_CHECK = 3;
  private static final int SEEKBAR_UPDATE_TIMEOUT_MS = 200;
  private static final int PIP_HIDE_TIME_MS = 10000;
}
