/*
 * Checks VodProvider against the feed served at FEED. The feed becomes rows of clips, and each row
 * takes the low and high stream of a clip. A single clip can be looked up by row id or by ":guid".
 * A VideoStream is built from the VOD channel and a clip. After a restart the cached list shows at
 * once. Most queries go through clips(), which requeries until rows appear. Queries expected to
 * come back empty use VodProvider.managedQuery directly, because clips() would wait for rows and
 * time out.
 */
package com.torbedor.tv.generic;

import android.app.Activity;
import android.database.Cursor;

import com.torbedor.tv.database.VideoStream;
import com.torbedor.tv.utils.FileUtil;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;

import stubs.BackendStandIn;

import static com.torbedor.tv.generic.AppRun.FEED;
import static com.torbedor.tv.generic.AppRun.VOD;
import static com.torbedor.tv.generic.AppRun.await;
import static org.junit.Assert.assertEquals;

/** The VOD feed through TvProvider2's clips URI, against the stand-in. */
@RunWith(HostRunner.class)
public class VodProviderTest {
	/**
	 * Expected stream and thumbnail URLs are built on this base.
	 */
	private static final String CLIPS = "http://localhost:18931/vod/";
	private Activity activity;

	@Before
	public void setUp() {
		AppRun.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Waits up to 20 seconds for at least one row, so it suits only queries that should find
	 * clips.
	 */
	private Cursor clips(String clip) throws InterruptedException {
		final Cursor c = VodProvider.managedQuery(activity, VOD, FEED, clip);
		await("clips", () -> c.requery() && c.getCount() > 0);
		return c;
	}

	/**
	 * Builds a comparable string of every field, in the same order as the expected row below.
	 */
	private static String row(Cursor c) {
		return Arrays.asList(VodProvider.getClipTitle(c), VodProvider.getClipDesc(c), VodProvider.getClipGuid(c),
				VodProvider.getClipUrlLo(c), VodProvider.getClipBitrateLo(c), VodProvider.getClipUrl(c), VodProvider.getClipBitrate(c),
				VodProvider.getClipDuration(c), VodProvider.getClipLogo(c), VodProvider.getClipTime(c)).toString();
	}

	/**
	 * Adds the base to the stream names and "thumbs/" to the logo, keeping a missing logo null.
	 * The date becomes epoch milliseconds; for example, "2024-05-01T08:00:00Z" gives
	 * 1714550400000.
	 */
	private static String row(String title, String desc, String guid, String lo, int btLo, String hi, int btHi, int duration, String logo, String date) {
		return Arrays.asList(title, desc, guid, CLIPS + lo, btLo, CLIPS + hi, btHi, duration, logo == null ? null : CLIPS + "thumbs/" + logo,
				Instant.parse(date).toEpochMilli()).toString();
	}

	/** The clip list and the stream choice: lowest and highest MPEG-4 stream, any format when a clip has none. */
	@Test
	public void feedGivesClipsWithTheirLowAndHighStreamOfThePreferredFormat() throws InterruptedException {
		Cursor c = clips(null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(row(c));
		// Weather and Trailer have one stream each, so the same file and bitrate appear as both
		// low and high.
		assertEquals(Arrays.asList(
				row("Morning news", "The day's first headlines.", "news-0501", "news_300.mp4", 300, "news_1200.mp4", 1200, 95, "red.png", "2024-05-01T08:00:00Z"),
				row("Hockey final", "The whole match.", "hockey-final", "hockey_500.mp4", 500, "hockey_900.mp4", 900, 3600, "green.png", "2024-04-28T16:30:00Z"),
				row("Weather", "Rain by evening.", "weather-0501", "weather_400.mp4", 400, "weather_400.mp4", 400, 42, "blue.png", "2024-05-01T07:45:00Z"),
				row("Evening news", "The day in short.", "news-0430", "evening_250.mp4", 250, "evening_800.mp4", 800, 610, "red.png", "2024-04-30T20:00:00Z"),
				row("Trailer", "Coming soon.", "trailer", "trailer_600.mp4", 600, "trailer_600.mp4", 600, 30, null, "2024-05-02T00:00:00Z")),
				rows);
		// The feed was downloaded once.
		assertEquals(Arrays.asList("GET /vod/feed.xml"), AppRun.requests("GET /vod/feed.xml"));
	}

	/** The clip lookup: by row id or ":guid" a cursor holds that clip only, or nothing. */
	@Test
	public void clipCursorHoldsTheClipItWasAskedFor() throws InterruptedException {
		Cursor all = clips(null);
		while (all.moveToNext()) {
			// Each row id must return a cursor holding exactly that clip, with the same fields.
			Cursor one = clips(Long.toString(VodProvider.getClipRowId(all)));
			assertEquals(1, one.getCount());
			one.moveToFirst();
			assertEquals(row(all), row(one));
		}
		Cursor weather = clips(":weather-0501");
		assertEquals(1, weather.getCount());
		assertEquals("Weather", VodProvider.getClipTitle(weather));
		// An unknown guid and an unknown row id each give an empty cursor.
		assertEquals(0, VodProvider.managedQuery(activity, VOD, FEED, ":missing").getCount());
		assertEquals(0, VodProvider.managedQuery(activity, VOD, FEED, "12345").getCount());

		Cursor hockey = clips(":hockey-final");
		hockey.moveToFirst();
		// In the VideoStream, Url and Bitrate come from the clip's high stream, UrlLow and
		// BitrateLow from its low stream.
		VideoStream s = new VideoStream(AppRun.channel(activity, VOD), hockey);
		assertEquals(Arrays.asList(VOD, "hockey-final", CLIPS + "hockey_900.mp4", 900, CLIPS + "hockey_500.mp4", 500, 3600),
				Arrays.asList(s.ChannelId, s.Guid, s.Url, s.Bitrate, s.UrlLow, s.BitrateLow, s.Duration));
	}

	/** After a restart the cached list shows at once, and the download with its ETag gets a 304 that keeps it. */
	@Test
	public void cachedListShowsAtOnceAndNotModifiedFeedKeepsIt() throws InterruptedException {
		clips(null).close();
		// The cache file is named by the channel id followed by "tv2vod". Its modification time is
		// set to a fixed marker of 86400000 ms.
		File cache = FileUtil.makeCacheFile(activity, VOD + "tv2vod");
		cache.setLastModified(86400000L);
		BackendStandIn.clearRequests();

		// A fresh TvProvider2 acts as a restart.
		Robolectric.setupContentProvider(TvProvider2.class, activity.getPackageName());
		Cursor c = VodProvider.managedQuery(activity, VOD, FEED, null);
		// All five rows are there at once, read from the cache before any download returns.
		assertEquals(5, c.getCount());
		await("second download", () -> AppRun.requests("GET /vod/feed.xml").size() == 1);
		// The half second lets any late rewrite happen before the marker time is checked. An
		// unchanged time means the file was kept.
		Thread.sleep(500);
		assertEquals(86400000L, cache.lastModified());
		c.requery();
		assertEquals(5, c.getCount());
	}
}
