package com.torbedor.tv.generic;

import android.app.Activity;
import android.database.Cursor;

import com.norvolin.tv.app.activity.EulaActivity;
import com.norvolin.tv.tv3gtv_by.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.BackendStandIn;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Shared steps of the VOD, guide and ad tests: the app runs against the stand-in. */
public final class AppRun {
	public static final String FEED = "http://localhost:18931/vod/feed.xml";
	public static final int VOD = 105, FIRST = 101, SPORT = 102;

	/** Starts the stand-in with an empty request log. */
	public static void start() {
		BackendStandIn.start();
		BackendStandIn.clearRequests();
	}

	public interface Check {
		boolean ok();
	}

	/** Polls until the check holds, idling the main looper meanwhile; fails after 20 seconds. */
	public static void await(String what, Check check) throws InterruptedException {
		// The deadline is fixed once. The check runs first, so one that already holds returns
		// without sleeping.
		for (long end = System.currentTimeMillis() + 20000; !check.ok();) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// The sleep lets background threads work. Idling the main looper runs posted
			// callbacks, which would otherwise never run on the test thread.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** The channel list of the bundled package, moved to the channel with the id. */
	public static Cursor channel(Activity activity, int id) throws InterruptedException {
		final Cursor c = ChannelProvider.managedQuery(activity, false);
		await("channels", () -> c.requery() && c.getCount() > 0);
		// Fails when the list ends without the id.
		for (c.moveToFirst(); ChannelProvider.getChannelId(c) != id;)
			assertTrue("channel " + id, c.moveToNext());
		return c;
	}

	/** Asks for the ad list, as the main screen does at start, and waits for its banners. */
	public static void loadAds() throws InterruptedException {
		BackendStandIn.clearRequests();
		AdProvider.Reload(RuntimeEnvironment.getApplication());
		// The load counts as done once spare.png has been fetched three times.
		await("banners", () -> requests("GET /banners/spare.png").size() == 3);
	}

	/** File name of the banner AdProvider picks for the first channel now, or "none". */
	public static String banner() {
		Cursor c = AdProvider.queryBanner(RuntimeEnvironment.getApplication(), FIRST);
		// The greedy ".*%2F" strips everything up to the last encoded slash, e.g.
		// "...banners%2Ftall.png" gives "tall.png". A null or empty cursor gives "none".
		String banner = c != null && c.moveToFirst() ? AdProvider.getUrl(c).replaceAll(".*%2F", "") : "none";
		if (c != null)
			c.close();
		return banner;
	}

	/** Row id of the ad with the banner, found by picking banners until it comes. */
	public static int adId(String banner) {
		// A banner with a 1-in-4 chance is missed by all 500 picks with chance (3/4)^500,
		// effectively never.
		for (int i = 0; i < 500; i++) {
			Cursor c = AdProvider.queryBanner(RuntimeEnvironment.getApplication(), FIRST);
			int id = c.moveToFirst() && AdProvider.getUrl(c).endsWith(banner) ? AdProvider.getRowId(c) : -1;
			c.close();
			if (id >= 0)
				return id;
		}
		throw new AssertionError(banner + " never picked");
	}

	/** Reports the ad's banner shown on the first channel, as the loading page does when it goes. */
	public static void shown(int adId) {
		AdProvider.signalAction(RuntimeEnvironment.getApplication(), adId, FIRST, 2500);
	}

	/** Accepts the EULA as the user does, which starts the network sync (guide included). */
	public static void acceptEula() {
		Robolectric.buildActivity(EulaActivity.class).setup().get().findViewById(R.id.eula_accept).performClick();
	}

	/** The requests the stand-in got since it was cleared that start with the text. */
	public static List<String> requests(String start) {
		List<String> found = new ArrayList<String>();
		for (String r : BackendStandIn.requests())
			if (r.startsWith(start))
				found.add(r);
		return found;
	}
}
