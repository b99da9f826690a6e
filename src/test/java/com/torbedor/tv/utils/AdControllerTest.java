/*
 * Drives FullscreenActivity's loading page under Robolectric on an 800x480 dp screen. It checks
 * which banner is shown, which actions a banner tap offers, and which beacon requests follow.
 * setUp starts the app through AppRun, loads the ads and builds a bare Activity that plays the
 * main screen. play() opens the first channel from that activity and builds the fullscreen
 * activity from the intent it started. The TaskManager shadow records intents sent straight to the
 * activity task manager. eachPickedActionRunsAndHitsItsBeacons falls back to those when the
 * activity's own shadow saw no started intent.
 */
package com.torbedor.tv.utils;

import android.app.Activity;
import android.app.ActivityTaskManager;
import android.app.AlertDialog;
import android.app.IActivityTaskManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ViewFlipper;

import com.norvolin.tv.app.activity.FullscreenActivity;
import com.norvolin.tv.app.activity.WebViewActivity;
import com.torbedor.tv.database.VideoStream;
import com.torbedor.tv.generic.AdProvider;
import com.torbedor.tv.generic.AppRun;
import com.torbedor.tv.generic.VodProvider;
import com.norvolin.tv.tv3gtv_by.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.HostRunner;

import static com.torbedor.tv.generic.AppRun.FIRST;
import static com.torbedor.tv.generic.AppRun.await;
import static com.torbedor.tv.generic.AppRun.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ads on FullscreenActivity's loading page. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp", shadows = AdControllerTest.TaskManager.class)
public class AdControllerTest {
	/** Android's task manager, which startActivityIfNeeded (LINK) asks directly: it keeps the intents. */
	@Implements(ActivityTaskManager.class)
	public static class TaskManager {
		/**
		 * Intents handed to startActivity, in call order. The list is static and the shadow never
		 * clears it, so the test clears it before each pick.
		 */
		static final List<Intent> started = new ArrayList<Intent>();

		@Implementation
		protected static IActivityTaskManager getService() {
			// Robolectric's deep proxy answers every call other than startActivity, so code that
			// uses the service gets an object rather than a failure.
			final Object service = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
			return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(), new Class<?>[] {IActivityTaskManager.class},
					(proxy, method, args) -> {
						if (!method.getName().equals("startActivity"))
							return method.invoke(service, args);
						// The intent is the fourth argument of IActivityTaskManager.startActivity.
						// It is recorded instead of started, and 0 is returned as the start
						// result.
						started.add((Intent) args[3]);
						return 0;
					});
		}
	}

	/**
	 * Ids of the three pages the flipper can show for loading: the tall banner beside the logo,
	 * the wide banner below it, and no banner.
	 */
	private static final int LEFT = R.id.fullscreen_main_loading_banner_left, DOWN = R.id.fullscreen_main_loading_banner_down,
			NONE = R.id.fullscreen_main_loading_nobanner;
	private Activity main;

	@Before
	public void setUp() throws InterruptedException {
		AppRun.start();
		// Every media source reports a 60000 ms duration and a 100 ms preparation delay, so the
		// player can prepare whatever URL the channel gives.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		// A bare Activity is the context that opens channels; its shadow collects the intents they
		// start.
		main = Robolectric.buildActivity(Activity.class).setup().get();
		AppRun.loadAds();
	}

	/** Starts the first channel full screen, as a tap on it in the main screen does. */
	private ActivityController<FullscreenActivity> play() throws InterruptedException {
		// Opening the stream starts FullscreenActivity through main. Its intent is taken from
		// main's shadow, so each call builds and sets up a fresh screen.
		new VideoStream(AppRun.channel(main, FIRST), null).Open(main, false);
		return Robolectric.buildActivity(FullscreenActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static View page(Activity activity) {
		// The flipper's current child is the page on screen. Tests compare its id with LEFT, DOWN,
		// NONE or fullscreen_main_empty.
		return ((ViewFlipper) activity.findViewById(R.id.fullscreen_main_flipper)).getCurrentView();
	}

	/** Taps the banner: the actions' titles in the dialog it opens. */
	private static AlertDialog tapBanner(Activity activity) {
		page(activity).findViewById(R.id.banner).performClick();
		// Returns the latest dialog Robolectric recorded, so this relies on the click having
		// opened one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> titles(AlertDialog dialog) {
		ListAdapter items = dialog.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		// Titles come from each adapter item's toString, in list order, which is the same order
		// clickOnItem indexes.
		for (int i = 0; i < items.getCount(); i++)
			titles.add(items.getItem(i).toString());
		return titles;
	}

	/** The banner choice as shown: the tall banner beside the logo, the wide one below, each to its max, then none. */
	@Test
	public void loadingPageShowsBannersBesideOrBelowTheLogoUntilNoAdSuits() throws InterruptedException {
		List<Integer> pages = new ArrayList<Integer>();
		// Five plays, each torn down before the next, so every play picks its page again after the
		// earlier plays have counted toward each banner's max.
		for (int i = 0; i < 5; i++) {
			ActivityController<FullscreenActivity> screen = play();
			pages.add(page(screen.get()).getId());
			screen.pause().stop().destroy();
		}
		// The first three plays may come in any order, so only their counts are checked: two LEFT
		// and one DOWN. Plays four and five must then be DOWN and NONE.
		List<Integer> top = pages.subList(0, 3);
		assertEquals(Arrays.asList(2, 1), Arrays.asList(Collections.frequency(top, LEFT), Collections.frequency(top, DOWN)));
		assertEquals(Arrays.asList(DOWN, NONE), pages.subList(3, 5));
	}

	/** The dialog lists the actions, playback waits for it, and once the page goes every ad beacon is hit. */
	@Test
	public void playbackWaitsForTheActionsDialogAndThePageGoingHitsTheBeacons() throws InterruptedException {
		// Records a showing of the wide banner through AppRun before playing. With that, the first
		// page here is expected to be LEFT.
		AppRun.shown(AppRun.adId("wide.png"));
		final FullscreenActivity activity = play().get();
		// Calls surfaceCreated by hand with the video view's holder, giving the activity the
		// surface that playback needs.
		activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.fullscreen_main_video)).getHolder());
		assertEquals(LEFT, page(activity).getId());
		AlertDialog dialog = tapBanner(activity);
		assertEquals(Arrays.asList("Open link", "Open link", "Switch channel", "Call"), titles(dialog));
		// Five seconds of main-looper time pass with the dialog open, yet the page must still be
		// LEFT: the open dialog holds playback back.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(LEFT, page(activity).getId());

		dialog.cancel();
		// await polls until the empty page is shown, which marks the loading page as gone after
		// the cancel.
		await("playback", () -> page(activity).getId() == R.id.fullscreen_main_empty);
		await("beacons", () -> requests("GET /beacon?ad=summer").size() == 2);
		// Two summer beacons are expected. Each may carry counter=2 or not, must name channel 101,
		// and must end in a numeric t.
		for (String beacon : requests("GET /beacon?ad=summer"))
			assertTrue(beacon, beacon.matches("GET /beacon\\?ad=summer(&counter=2)?&ch=101&t=\\d+"));
	}

	/** The actions and their beacons: LINK in the app, LINK outside it, SWITCH_CHANNEL to a clip, EMAIL to its target. */
	@Test
	public void eachPickedActionRunsAndHitsItsBeacons() throws InterruptedException {
		// Setting an e-mail preference before playing adds the e-mail offer. That is why there are
		// five titles here against four in the previous test.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString(main.getString(R.string.preferences_email), "viewer@example.com").commit();
		AppRun.shown(AppRun.adId("wide.png"));
		FullscreenActivity activity = play().get();
		// the clip's feed is there first: Robolectric's SystemClock.sleep, which paces the wait for it, takes no real time
		Cursor feed = VodProvider.managedQuery(main, AppRun.VOD, AppRun.FEED, null);
		// requery refreshes the cursor on each poll; the wait ends once the feed has at least one
		// row.
		await("feed", () -> feed.requery() && feed.getCount() > 0);
		List<Intent> started = new ArrayList<Intent>();
		// Taps the banner four times and picks items 0 to 3 in turn: both links, the channel
		// switch and the e-mail offer. Call, at index 4, is never picked.
		for (int i = 0; i < 4; i++) {
			AlertDialog dialog = tapBanner(activity);
			assertEquals(Arrays.asList("Open link", "Open link", "Switch channel", "Send me offers by e-mail", "Call"), titles(dialog));
			// Cleared before each pick, so get(0) below can only be an intent from this pick.
			TaskManager.started.clear();
			shadowOf(dialog).clickOnItem(i);
			Intent next = shadowOf(activity).getNextStartedActivity();
			// Takes the activity shadow's intent first, else the first intent the task manager
			// saw, else null when the pick started nothing.
			started.add(next != null ? next : TaskManager.started.isEmpty() ? null : TaskManager.started.get(0));
		}
		// The first link stays in the app: WebViewActivity receives the promo page as its data,
		// loads it into its web view, and finishes when close is tapped.
		assertEquals(WebViewActivity.class.getName(), started.get(0).getComponent().getClassName());
		assertEquals("http://localhost:18931/promo.html", started.get(0).getDataString());
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started.get(0)).setup().get();
		assertEquals("http://localhost:18931/promo.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		page.findViewById(R.id.close).performClick();
		assertTrue(page.isFinishing());
		// The second link is an implicit VIEW intent with no component, so it leaves the app for
		// the shop page.
		assertEquals(Arrays.asList(Intent.ACTION_VIEW, null, "http://localhost:18931/shop.html"),
				Arrays.asList(started.get(1).getAction(), started.get(1).getComponent(), started.get(1).getDataString()));
		// The switch intent decodes to the clip hockey-final on the VOD channel, flagged to skip
		// the banner.
		VideoStream clip = VideoStream.getVideoStream(started.get(2));
		assertEquals(Arrays.asList(AppRun.VOD, "hockey-final", true), Arrays.asList(clip.ChannelId, clip.Guid, VideoStream.skipBanner(started.get(2))));
		// Picking the e-mail offer starts no activity; its effect shows only in the beacons below.
		assertEquals(null, started.get(3));
		final List<String> hits = new ArrayList<String>();
		// Each hit's t value differs, so it becomes T before comparing. Lines starting with GET
		// /beacon?ad= are dropped; that keeps /beacon/email and leaves the five action hits.
		await("beacons", () -> {
			hits.clear();
			for (String hit : requests("GET /beacon"))
				if (!hit.startsWith("GET /beacon?ad="))
					hits.add(hit.replaceAll("&t=\\d+", "&t=T"));
			return hits.size() == 5;
		});
		// Sorting makes the comparison independent of the order in which the background requests
		// arrive.
		Collections.sort(hits);
		assertEquals(Arrays.asList("GET /beacon/email?ad=summer", "GET /beacon?action=email&ch=101", "GET /beacon?action=email&counter=2&ch=101",
				"GET /beacon?action=link&ch=101&t=T", "GET /beacon?action=switch&ch=101"), hits);
	}

	/** SWITCH_CHANNEL to a clip that the feed lacks stops waiting for it and opens nothing. */
	@Test
	public void switchToAClipTheFeedLacksOpensNothing() throws InterruptedException {
		// A one-row cursor with the columns AdAction reads. Its url names a clip on the VOD
		// channel that the feed does not contain.
		MatrixCursor row = new MatrixCursor(new String[] {"_id", "url", "type"});
		row.addRow(new Object[] {0, AppRun.VOD + ":no-such-clip", 4});
		// The cursor is moved onto its row for the constructor and closed straight after, so the
		// action must already hold what it read.
		row.moveToFirst();
		final AdProvider.AdAction action = new AdProvider.AdAction(main, row);
		row.close();
		// Execute runs on a daemon thread so a hang cannot keep the JVM alive. The thread gets 20
		// seconds, must have ended by then, and must have started no activity.
		Thread tap = new Thread(() -> action.Execute(FIRST, 0));
		tap.setDaemon(true);
		tap.start();
		tap.join(20000);
		assertFalse(tap.isAlive());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
