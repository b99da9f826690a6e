package com.norvolin.tv.app.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvolin.tv.tv3gtv_by.R;
import com.torbedor.tv.database.VideoStream;
import com.torbedor.tv.generic.ChannelProvider;
import com.torbedor.tv.generic.TvApplication;
import com.torbedor.tv.generic.VodProvider;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.BackendStandIn;
import stubs.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Full-screen playback, started from the main screen as the user does; the test plays the device's part. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class FullscreenActivityTest {
	private static final int NEWS = 103, FIRST = 101, SPORT = 102, VOD = 105;
	private MainScreenActivity main;
	/**
	 * Set by the first open; later opens reuse the same activity through newIntent. Tests set
	 * activity to null to force a fresh one.
	 */
	private ActivityController<FullscreenActivity> screen;
	private FullscreenActivity activity;
	private MediaPlayer mediaPlayer;
	private ShadowMediaPlayer player;

	@BeforeClass
	public static void startService() {
		BackendStandIn.start();
	}

	@Before
	public void setUp() {
		// Every data source reports a 60 s duration and takes 100 ms of fake time to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
	}

	/** The main screen's channel list (bundled package), on the channel with the id. */
	private Cursor channel(int id) throws Exception {
		Cursor c = ChannelProvider.managedQuery(main, true);
		// The channel list fills asynchronously, so requery is repeated until it has rows.
		until(() -> c.requery() && c.getCount() > 0);
		// Walks to the wanted id; running off the end fails the assertion instead of looping
		// forever.
		for (c.moveToFirst(); ChannelProvider.getChannelId(c) != id;)
			assertTrue(c.moveToNext());
		return c;
	}

	/** What Android does on VideoStream.Open: starts the activity, or hands the intent to it; then the surface comes. */
	private void open(VideoStream stream) {
		// Opens from the full-screen activity once it exists, otherwise from the main screen, so
		// the started intent is read from whichever one launched it.
		stream.Open(activity == null ? main : activity, false);
		Intent intent = shadowOf(activity == null ? main : activity).getNextStartedActivity();
		if (activity != null) {
			// An existing activity receives the intent through onNewIntent instead of being
			// rebuilt.
			screen.newIntent(intent);
			return;
		}
		screen = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
		activity = screen.get();
		// Robolectric creates no surface, so surfaceCreated is called by hand to let the activity
		// attach its player.
		activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.fullscreen_main_video)).getHolder());
		// The activity's private player field, read reflectively so its shadow can be inspected
		// and driven.
		mediaPlayer = ReflectionHelpers.getField(activity, "mPlayer");
		player = shadowOf(mediaPlayer);
	}

	/** Runs the main looper in steps of fake time (the player's and the panels' clock) until done. */
	private static void until(Callable<Boolean> done) throws Exception {
		// Real time bounds the loop while fake time advances, so a condition that never holds
		// fails after 20 s instead of hanging.
		for (long end = System.currentTimeMillis() + 20000; !done.call();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle(100);
		}
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void play() throws Exception {
		// Counts as playing only once the empty page is showing, with no loading page or panel,
		// and the shadow player is started.
		until(() -> shown() == R.id.fullscreen_main_empty && player.getState() == State.STARTED);
	}

	private String url() {
		// The URL string inside the shadow's data source object, read reflectively.
		return ReflectionHelpers.getField(player.getDataSource(), "dataSource");
	}

	private int shown() {
		return ((ViewFlipper) activity.findViewById(R.id.fullscreen_main_flipper)).getCurrentView().getId();
	}

	private boolean loading() {
		// Any of the three loading layouts, with or without a banner, counts as loading.
		return Arrays.asList(R.id.fullscreen_main_loading_nobanner, R.id.fullscreen_main_loading_banner_down,
				R.id.fullscreen_main_loading_banner_left).contains(shown());
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private void key(int code) {
		// Idles after both the down and the up event, so whatever each one posts has run before
		// the next.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle(0);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(0);
	}

	private static void touch(View view, float x, float y) {
		// Down and up share one timestamp, so the pair acts as a tap at (x, y).
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	private boolean statusBarShown() {
		// The status bar counts as shown exactly when FLAG_FULLSCREEN is clear in the window's
		// flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
	}

	/** The loading page, the session URL the player gets, playing, and a live stream prepared again. */
	@Test
	public void liveChannelLoadsPlaysTheSessionUrlAndRestartsWhenItEnds() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone with a half-hour offset pins the suffix of the expected start parameter to
		// +05:30, which is URL-encoded as %2B05:30.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			open(new VideoStream(channel(NEWS), null));
			View page = ((ViewFlipper) view(R.id.fullscreen_main_flipper)).getCurrentView();
			assertTrue(loading());
			assertEquals("World News", ((TextView) page.findViewById(R.id.name)).getText().toString());
			assertEquals("96 kbit/s", ((TextView) page.findViewById(R.id.bitrate)).getText().toString());
			ImageView logo = page.findViewById(R.id.logo);
			assertTrue(logo.getVisibility() == View.VISIBLE && logo.getDrawable() != null);

			VideoStream.Session session = ReflectionHelpers.getField(activity, "mCurrentSession");
			String uid = TvApplication.getUniqueDeviceId();
			assertTrue(session.Id.startsWith(uid));
			// The session's start time is formatted in local time without a zone, then the encoded
			// offset is appended, as the URL carries it.
			String start = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(session.TimeStart)) + "%2B05:30";
			assertEquals("rtsp://localhost:18931/live/103/0987-fdsa-mnbv/low.sdp?pid=tv3gtv_by&os=android&did=" + TvApplication.getDevice()
					+ "&uid=" + uid + "&sf=by&start=" + start + "&uniqueplayid=" + session.Id + "&appv=1.0&build=100", url());
		} finally {
			// Restored in finally, so later tests see the original zone even when an assertion
			// fails.
			TimeZone.setDefault(zone);
		}
		play();
		// A live stream is set to loop, yet a completion is still simulated next; the activity
		// must prepare the stream again rather than end.
		assertTrue(mediaPlayer.isLooping());
		player.invokeCompletionListener();
		assertEquals(State.PREPARING, player.getState());
		play();
	}

	/** The quality button switches between the two URLs and the choice is kept; with one URL it is hidden. */
	@Test
	public void qualityButtonSwitchesAndIsKept() throws Exception {
		open(new VideoStream(channel(FIRST), null));
		ImageView quality = view(R.id.fullscreen_buttons_quality);
		assertEquals(View.VISIBLE, quality.getVisibility());
		// Level 0 stands for the first URL, stream.sdp, and level 1 for the second, low.sdp.
		assertEquals(0, quality.getDrawable().getLevel());
		assertTrue(url().startsWith("rtsp://localhost:18931/live/101/0987-fdsa-mnbv/stream.sdp?"));
		play();
		quality.performClick();
		assertEquals(1, quality.getDrawable().getLevel());
		assertTrue(url().startsWith("rtsp://localhost:18931/live/101/0987-fdsa-mnbv/low.sdp?"));
		assertEquals("96 kbit/s", ((TextView) ((ViewFlipper) view(R.id.fullscreen_main_flipper)).getCurrentView().findViewById(R.id.bitrate)).getText().toString());
		play();
		// Tearing the activity down and nulling it makes the next open build a new one, which
		// shows the quality choice was stored and not just held in memory.
		screen.pause().stop().destroy();

		activity = null;
		open(new VideoStream(channel(FIRST), null));
		assertEquals(1, ((ImageView) view(R.id.fullscreen_buttons_quality)).getDrawable().getLevel());
		assertTrue(url().contains("/live/101/0987-fdsa-mnbv/low.sdp?"));
		open(new VideoStream(channel(SPORT), null));
		// SPORT has a single URL, so the button is gone and stream.sdp plays despite the stored
		// low-quality choice.
		assertEquals(View.GONE, view(R.id.fullscreen_buttons_quality).getVisibility());
		assertTrue(url().contains("/live/102/0987-fdsa-mnbv/stream.sdp?"));
	}

	/** Two player errors restart the stream (as a device's player allows from its error state), the third ends it; a stream with no URL ends at once. */
	@Test
	public void errorsRestartThenEnd() throws Exception {
		open(new VideoStream(channel(FIRST), null));
		// ASSERT makes the shadow fail on any call that is invalid in the player's current state,
		// so the restart after an error must use only calls the error state allows.
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		play();
		String url = url();
		// Each of the first two errors re-prepares the same URL, keeps looping on and leaves the
		// activity open.
		for (int i = 0; i < 2; i++) {
			player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			assertEquals(State.PREPARING, player.getState());
			assertEquals(url, url());
			assertTrue(mediaPlayer.isLooping());
			assertFalse(activity.isFinishing());
			play();
		}
		// The third error finishes the activity and shows the toast.
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(activity.isFinishing());
		assertEquals("Cannot open the channel", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		activity = null;
		// Wraps the NEWS cursor so any string column starting with rtsp: reads as null, giving a
		// stream with no URL.
		open(new VideoStream(new CursorWrapper(channel(NEWS)) {
			@Override
			public String getString(int column) {
				String value = super.getString(column);
				return value != null && value.startsWith("rtsp:") ? null : value;
			}
		}, null));
		assertTrue(activity.isFinishing());
		assertEquals("Cannot open the channel", ShadowToast.getTextOfLatestToast());
	}

	/** A clip plays once, its timeline follows it, pause and a drag on the timeline reach the player, its end closes the activity. */
	@Test
	public void clipPlaysWithTimelinePauseAndSeek() throws Exception {
		Cursor vod = channel(VOD);
		// The clips of the VOD channel's feed load asynchronously, so requery is repeated until
		// rows appear.
		Cursor clips = VodProvider.managedQuery(main, VOD, ChannelProvider.getChannelUrl(vod), null);
		until(() -> clips.requery() && clips.getCount() > 0);
		for (clips.moveToFirst(); !"Weather".equals(VodProvider.getClipTitle(clips));)
			assertTrue(clips.moveToNext());
		// A 42 s duration for the clip, so the timeline's maximum can be checked against it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(42000, 100));
		open(new VideoStream(vod, clips));
		SeekBar timeline = view(R.id.timeline);
		assertEquals(42000, timeline.getMax());
		// Unlike a live stream, the clip is not looped; reaching its end finishes the activity.
		assertFalse(mediaPlayer.isLooping());
		play();
		view(R.id.fullscreen_main_empty).performClick();
		assertEquals(View.VISIBLE, view(R.id.vod_controls).getVisibility());
		until(() -> timeline.getProgress() > 1000);
		// The timeline tracks the player's position within 300 ms.
		assertTrue(Math.abs(timeline.getProgress() - mediaPlayer.getCurrentPosition()) <= 300);

		ImageView pause = view(R.id.fullscreen_buttons_pause);
		pause.performClick();
		// Level 1 shows the paused state at once; the player reaches PAUSED on a later looper
		// step.
		assertEquals(1, pause.getDrawable().getLevel());
		until(() -> player.getState() == State.PAUSED);
		pause.performClick();
		assertEquals(0, pause.getDrawable().getLevel());
		until(() -> player.getState() == State.STARTED);

		// A tap at three quarters of the width seeks to roughly 31.5 s of 42 s, allowing for the
		// bar's padding; the check only requires more than 25 s.
		touch(timeline, timeline.getWidth() * 3 / 4, timeline.getHeight() / 2);
		int target = timeline.getProgress();
		assertTrue(target > 25000);
		until(() -> mediaPlayer.getCurrentPosition() >= target);
		// After the seek the clip runs on to its end, which finishes the activity.
		until(activity::isFinishing);
	}

	/** Taps and keys open the panels, which hide after 5 s (channels 10 s); back closes a panel, then leaves. */
	@Test
	public void panelsFollowTapsAndKeys() throws Exception {
		open(new VideoStream(channel(FIRST), null));
		// MENU while still loading leaves the loading page in place.
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(loading());
		play();
		assertFalse(statusBarShown());
		view(R.id.fullscreen_main_empty).performClick();
		assertEquals(R.id.fullscreen_main_buttons, shown());
		assertTrue(statusBarShown());
		// The buttons panel hides after 5 s: it is still up at 4.9 s and gone by 5.1 s, taking the
		// status bar with it.
		idle(4900);
		assertEquals(R.id.fullscreen_main_buttons, shown());
		idle(200);
		assertEquals(R.id.fullscreen_main_empty, shown());
		assertFalse(statusBarShown());

		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(R.id.fullscreen_main_buttons, shown());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(R.id.fullscreen_main_empty, shown());
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(R.id.fullscreen_main_buttons, shown());
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(R.id.fullscreen_main_empty, shown());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(R.id.fullscreen_main_channels, shown());
		// The channels panel stays 10 s: it is still up at 9.9 s and gone by 10.1 s.
		idle(9900);
		assertEquals(R.id.fullscreen_main_channels, shown());
		idle(200);
		assertEquals(R.id.fullscreen_main_empty, shown());
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(R.id.fullscreen_main_volume, shown());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(R.id.fullscreen_main_empty, shown());
		// BACK with no panel open is the one that leaves the activity.
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	/** Volume keys and the volume panel's keys move in ten steps, a touch sets the level, the icon mutes and restores. */
	@Test
	public void volumeStepsTouchAndMute() throws Exception {
		AudioManager audio = (AudioManager) main.getSystemService(AudioManager.class);
		// Starts the music stream at 0, so the ten steps below count up from silence.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		open(new VideoStream(channel(FIRST), null));
		play();
		List<Integer> steps = new ArrayList<Integer>();
		for (int i = 0; i < 10; i++) {
			key(KeyEvent.KEYCODE_VOLUME_UP);
			steps.add(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
		for (int i = 0; i < 10; i++) {
			key(KeyEvent.KEYCODE_DPAD_DOWN);
			steps.add(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
		// The list tops out at 15, and each step is a tenth of that range, 1.5, rounded: 1.5 gives
		// 2, 4.5 gives 5, 13.5 gives 14. Going down retraces the same values to 0.
		assertEquals(Arrays.asList(2, 3, 5, 6, 8, 9, 11, 12, 14, 15, 14, 12, 11, 9, 8, 6, 5, 3, 2, 0), steps);
		assertEquals(R.id.fullscreen_main_volume, shown());
		ImageView level = view(R.id.volume);
		assertEquals(600, level.getDrawable().getLevel());

		// A tap a quarter of the way down the bar sets three quarters of the range: 0.75 × 15 =
		// 11.25, stored as 11.
		touch(level, level.getWidth() / 2, level.getHeight() / 4);
		assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(6760, level.getDrawable().getLevel());
		ImageView icon = view(R.id.volume_icon);
		// Muting drops the volume to 0 and sets the icon to level 1; a second click restores the
		// remembered 11.
		icon.performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(1, icon.getDrawable().getLevel());
		icon.performClick();
		assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, icon.getDrawable().getLevel());
	}

	private void videoSize(int width, int height) {
		// The activity's size listener, taken from the real MediaPlayer's private field and called
		// directly to simulate the player reporting a video size.
		MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(mediaPlayer, "mOnVideoSizeChangedListener");
		listener.onVideoSizeChanged(mediaPlayer, width, height);
	}

	private String videoViewSize() {
		ViewGroup.LayoutParams lp = view(R.id.fullscreen_main_video).getLayoutParams();
		return lp.width + "x" + lp.height;
	}

	/** ScaleController's sizes on an 800x480 screen: fill, or keep the aspect by height or by width; the choice is kept. */
	@Test
	public void scaleButtonFillsOrKeepsAspect() throws Exception {
		open(new VideoStream(channel(FIRST), null));
		play();
		ImageView scale = view(R.id.fullscreen_buttons_scale);
		// The scale button stays hidden until a video size is known.
		assertEquals(View.GONE, scale.getVisibility());
		videoSize(640, 480);
		assertEquals(View.VISIBLE, scale.getVisibility());
		assertEquals(0, scale.getDrawable().getLevel());
		// Level 0 fills the 800x480 screen. Level 1 keeps the aspect by height: 640x480 scaled to
		// height 480 stays 640 wide.
		assertEquals("800x480", videoViewSize());
		scale.performClick();
		assertEquals(1, scale.getDrawable().getLevel());
		assertEquals("640x480", videoViewSize());

		// The scale choice carries over to the next stream, and the button hides again until that
		// stream's size arrives.
		open(new VideoStream(channel(SPORT), null));
		assertEquals(View.GONE, scale.getVisibility());
		videoSize(480, 640);
		assertEquals(1, scale.getDrawable().getLevel());
		// Portrait 480x640 fitted by height: 480 × 480 / 640 = 360 wide.
		assertEquals("360x480", videoViewSize());
		videoSize(1920, 800);
		// Wide 1920x800 fitted by width: 800 × 800 / 1920 = 333.3, kept as 333 tall.
		assertEquals("800x333", videoViewSize());
		scale.performClick();
		assertEquals(0, scale.getDrawable().getLevel());
		assertEquals("800x480", videoViewSize());
	}

	/** The channels panel shows the channels, the selected one's preview and title; a click on another plays it here. */
	@Test
	public void channelsPanelSwitchesChannel() throws Exception {
		open(new VideoStream(channel(FIRST), null));
		play();
		// DPAD_LEFT also opens the channels panel, whose gallery fills asynchronously.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		Gallery gallery = view(R.id.channels);
		until(() -> gallery.getChildCount() > 0);
		// The panel lists the same bundled channels as the main screen's cursor.
		assertEquals(channel(FIRST).getCount(), gallery.getCount());
		Cursor selected = (Cursor) gallery.getSelectedItem();
		assertEquals(ChannelProvider.getChannelName(selected), ((TextView) view(R.id.channel_info)).getText().toString());
		ImageView preview = view(R.id.preview);
		until(() -> preview.getDrawable() != null);

		int position = 0;
		while (ChannelProvider.getChannelId((Cursor) gallery.getItemAtPosition(position)) != SPORT)
			position++;
		// Clicking a channel starts a new intent, which is fed back to the activity to switch
		// streams in place.
		gallery.performItemClick(gallery.getChildAt(0), position, gallery.getItemIdAtPosition(position));
		screen.newIntent(shadowOf(activity).getNextStartedActivity());
		assertTrue(url().contains("/live/102/"));
		VideoStream.Session session = ReflectionHelpers.getField(activity, "mCurrentSession");
		// Clicking the channel that is already playing keeps the same session object and does not
		// restart it.
		gallery.performItemClick(gallery.getChildAt(0), position, gallery.getItemIdAtPosition(position));
		screen.newIntent(shadowOf(activity).getNextStartedActivity());
		assertSame(session, ReflectionHelpers.getField(activity, "mCurrentSession"));
	}

	/** The statistics request the stand-in got for the session, or null. */
	private static String stats(VideoStream.Session session) {
		// Matches the play id between & separators, so an id that merely shares a prefix does not
		// match.
		for (String request : BackendStandIn.requests())
			if (request.startsWith("GET /stats?") && request.contains("&play=" + session.Id + "&"))
				return request;
		return null;
	}

	/** Switching stream, and leaving, after a stream played send its statistics. */
	@Test
	public void statisticsAreSentOnSwitchAndOnLeaving() throws Exception {
		// a device's mobile network names its kind, here with spaces; Robolectric's has no names
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 6, true, true);
		// A subtype name with spaces and a dot, to check its encoding in the conn parameter, where
		// spaces become +.
		ReflectionHelpers.setField(network, "mSubtypeName", "CDMA - EvDo rev. A");
		shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		open(new VideoStream(channel(NEWS), null));
		play();
		VideoStream.Session news = ReflectionHelpers.getField(activity, "mCurrentSession");
		open(new VideoStream(channel(FIRST), null));
		// Switching to another channel sends the previous session's statistics.
		until(() -> stats(news) != null);
		// For channel 103 the request carries an empty clip, nonzero dur and buf values and bw 96.
		// Gender and birthday are empty because nothing is saved yet. The session and play ids are
		// the ones just used.
		assertTrue(stats(news), stats(news).matches("GET /stats\\?ch=103&clip=&start=[^&]+&dur=[1-9]\\d*&buf=[1-9]\\d*&bw=96&fmt=rtsp-mp4a-mp4vsp&sf=by"
				+ "&conn=CDMA\\+-\\+EvDo\\+rev\\.\\+A&gender=&birthday=&session=[1-9]\\d*&play=" + news.Id + "&oid=&traffic=&os=android&device=" + TvApplication.getDevice()
				+ "&did=" + TvApplication.getUniqueDeviceId() + "&v=1.0&build=100&lang=" + TvApplication.getLanguage()));
		play();
		VideoStream.Session first = ReflectionHelpers.getField(activity, "mCurrentSession");
		// what the registration settings saved goes with the statistics
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString(main.getString(R.string.preferences_gender), "f")
				.putString(main.getString(R.string.preferences_birthday), "1985").commit();
		// Pausing and stopping the activity, as leaving does, sends the current session's
		// statistics, now with the gender and birth year saved just above.
		screen.pause().stop();
		until(() -> stats(first) != null);
		assertTrue(stats(first), stats(first).startsWith("GET /stats?ch=101&") && stats(first).contains("&gender=f&birthday=1985&"));
	}

	/** The screen turning off ends the activity. */
	@Test
	public void screenOffEndsPlayback() throws Exception {
		open(new VideoStream(channel(FIRST), null));
		// The screen-off broadcast reaches the activity's receiver once the looper is idled, and
		// the activity finishes.
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(0);
		assertTrue(activity.isFinishing());
	}
}
