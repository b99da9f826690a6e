/*
 * Checks the channel list through the sync's stages. On first start the list comes from the
 * bundled presync package. After the EULA, a network sync authorizes the device and applies the
 * next package on top of the user's edits. On the next start the saved list shows at once, and the
 * sync request sends the saved revision. The sync also runs a settings check that broadcasts an
 * update. syncAfterUserEdits is the shared setup for the sync tests. The last test feeds
 * ChannelProvider.ParseChannels an inline lineup to check language priority.
 */
package com.torbedor.tv.generic;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.torbedor.tv.sync.SyncUtil;
import com.torbedor.tv.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStandIn;
import stubs.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The channel list from the bundled package, the network sync after the EULA, the next start, the settings check. */
@RunWith(HostRunner.class)
public class SyncTest {
	/**
	 * Base URL of the local backend. Expected logo, preview and feed URLs are built from it.
	 */
	private static final String SERVICE = "http://localhost:18931/";

	private Application app;
	private Activity activity;

	@BeforeClass
	public static void startService() {
		BackendStandIn.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Channel ids in cursor order, negative for a disabled channel. */
	static List<Integer> ids(Cursor cursor) {
		List<Integer> ids = new ArrayList<Integer>();
		cursor.requery();
		for (int i = 0; cursor.moveToPosition(i); i++)
			ids.add(ChannelProvider.isChannelEnabled(cursor) ? ChannelProvider.getChannelId(cursor) : -ChannelProvider.getChannelId(cursor));
		return ids;
	}

	/**
	 * Returns the same cursor, positioned on the channel, so that getters can be called on the
	 * result.
	 */
	static Cursor channel(Cursor cursor, int id) {
		for (int i = 0; cursor.moveToPosition(i); i++)
			if (ChannelProvider.getChannelId(cursor) == id)
				return cursor;
		throw new AssertionError("no channel " + id);
	}

	/**
	 * The user disables 102, enables 104 and moves 106 first, then accepts the EULA; waits for the sync's end.
	 * Sync2 drops a proceed that comes while it still runs, so the click waits for the presync's end.
	 */
	private Cursor syncAfterUserEdits() throws InterruptedException {
		final Cursor all = ChannelProvider.managedQuery(activity, false);
		// The extra 200 ms is margin after isFirstSync turns false, before the edits and the
		// click.
		AppRun.await("presync", () -> !SyncUtil.isFirstSync(app));
		Thread.sleep(200);
		// From the presync list [101, 102, 105, 106, 103, -104]: position 1 disables 102, position
		// 5 enables 104, and moving 106 to 0 gives the list asserted below.
		ChannelProvider.SwitchChannel(all, 1);
		ChannelProvider.SwitchChannel(all, 5);
		ChannelProvider.MoveChannel(all, 106, 0);
		ChannelProvider.Commit(all);
		assertEquals(Arrays.asList(106, 101, -102, 105, 103, 104), ids(all));
		// The state stays PRESYNC because the EULA has not been accepted yet.
		assertEquals(Sync2.State.PRESYNC, Sync2.State.query(app));

		// Clears the request log, so the auth and sync requests counted later belong to this sync
		// alone.
		BackendStandIn.clearRequests();
		AppRun.acceptEula();
		// The wait ends on IDLE or on any state numbered at or below it. The next line then
		// requires IDLE itself.
		AppRun.await("sync", () -> Sync2.State.query(app) <= Sync2.State.IDLE);
		assertEquals(Sync2.State.IDLE, Sync2.State.query(app));
		return all;
	}


	@Test
	public void firstStartListsBundledChannelsByLanguagePriority() {
		// presync languages "be, ru, en": 104 (de) starts disabled, 106 is outside the free package
		assertEquals(Arrays.asList(101, 102, 105, 106, 103, -104), ids(ChannelProvider.managedQuery(activity, false)));
		Cursor c = ChannelProvider.managedQuery(activity, true);
		// The enabled-only cursor leaves out the disabled 104.
		assertEquals(Arrays.asList(101, 102, 105, 106, 103), ids(c));
		assertEquals("presync-1", SyncUtil.getRevision(app));
		// The logo is cached under the file name that FileUtil.makeFile derives from its URL.
		assertTrue(FileUtil.makeFile(app, SERVICE + "logos/103.png").exists());

		channel(c, 101);
		assertEquals("rtsp://localhost:18931/live/101/$/stream.sdp", ChannelProvider.getChannelUrl(c));
		assertEquals("rtsp://localhost:18931/live/101/$/low.sdp", ChannelProvider.getChannelUrlLo(c));
		assertEquals(300, ChannelProvider.getChannelBitrate(c));
		assertEquals(96, ChannelProvider.getChannelBitrateLo(c));
		assertEquals(SERVICE + "logos/101.png", ChannelProvider.getChannelLogo(c));
		assertEquals(SERVICE + "previews/101.png", ChannelProvider.getChannelPreview(c));
		assertTrue(ChannelProvider.isChannelAvailable(c) && ChannelProvider.isChannelFree(c));
		channel(c, 103);
		// Channel 103 has no high-quality URL, only the low one.
		assertNull(ChannelProvider.getChannelUrl(c));
		assertEquals("rtsp://localhost:18931/live/103/$/low.sdp", ChannelProvider.getChannelUrlLo(c));
		channel(c, 105);
		assertTrue(ChannelProvider.isChannelVOD(c));
		// The VOD channel's URL is its feed.
		assertEquals(SERVICE + "vod/feed.xml", ChannelProvider.getChannelUrl(c));
		assertFalse(ChannelProvider.isChannelAvailable(channel(c, 106)));
		// The placeholders are kept as text, in the form the template is stored.
		assertEquals(SERVICE + "casts/$YEAR-$MONTH-$DAY.xml", SyncUtil.getCastUrlsTemplate(app));
	}

	@Test
	public void syncAfterEulaAppliesThePackageAndKeepsTheUsersOrder() throws InterruptedException {
		Cursor all = syncAfterUserEdits();

		String language = TvApplication.getLanguage();
		assertEquals(1, AppRun.requests("GET /auth?did=" + TvApplication.getUniqueDeviceId()).size());
		// The sync request reports the presync revision, and the package it returns moves the
		// revision to "2".
		assertEquals(Arrays.asList("GET /sync?platform=android&device=android_480x800&lang=" + language + "&sf=by&rev=presync-1"),
				AppRun.requests("GET /sync"));
		assertEquals("2", SyncUtil.getRevision(app));
		// 103 dropped, its logo removed; 107 (uk: a language of the authorization only) added first and enabled
		assertEquals(Arrays.asList(107, 106, 101, -102, 105, 104), ids(all));
		assertEquals(Arrays.asList(107, 106, 101, 105, 104), ids(ChannelProvider.managedQuery(activity, true)));
		assertFalse(FileUtil.makeFile(app, SERVICE + "logos/103.png").exists());
		assertTrue(FileUtil.makeFile(app, SERVICE + "logos/107.png").exists());

		// today's guide arrived with the package: channel 102 has a programme now
		final long now = System.currentTimeMillis();
		// Polls with requery until the guide for channel 102 has arrived.
		final Cursor casts = CastProvider.managedQuery(activity, 102, now);
		AppRun.await("guide", () -> casts.requery() && casts.getCount() > 0);
		casts.moveToFirst();
		assertTrue(CastProvider.getCastBegin(casts) <= now && now < CastProvider.getCastEnd(casts));
	}

	@Test
	public void nextStartListsSavedChannelsBeforeTheNetworkAndSendsTheNewRevision() throws InterruptedException {
		syncAfterUserEdits();
		BackendStandIn.clearRequests();

		// A fresh TvProvider2 and app.onCreate act as a restart. The saved list must be there
		// before any network reply.
		Robolectric.setupContentProvider(TvProvider2.class);
		app.onCreate();
		assertEquals(Arrays.asList(107, 106, 101, -102, 105, 104), ids(ChannelProvider.managedQuery(activity, false)));
		AppRun.await("sync request", () -> !AppRun.requests("GET /sync").isEmpty());
		// The next sync request carries the revision saved by the previous sync.
		assertTrue(AppRun.requests("GET /sync").get(0).endsWith("&rev=2"));
	}

	@Test
	public void settingsCheckAfterSyncAnnouncesTheNewerBuild() throws InterruptedException {
		syncAfterUserEdits();

		assertEquals(1, AppRun.requests("GET /settings.xml").size());
		List<Intent> updates = new ArrayList<Intent>();
		// Keeps only the AUTOUPDATE_RECEIVED broadcasts. Exactly one must have been sent, carrying
		// the download URL.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (Sync2.AUTOUPDATE_RECEIVED.equals(intent.getAction()))
				updates.add(intent);
		assertEquals(1, updates.size());
		assertEquals(SERVICE + "download/tv3g.apk", updates.get(0).getStringExtra(Sync2.AUTOUPDATE_URL_EXTRA));
	}

	@Test
	public void languagePriorityOrdersChannelsAndDisablesUnlistedOnes() throws Exception {
		String lineup = "<channels>"
				+ "<channel id='1' lang='en'/>"		// en only as international: unlisted
				+ "<channel id='2' international='0'/>"	// no language, no xx: unlisted
				+ "<channel id='3' lang='DE' international='1'/>"	// xx-ww
				+ "<channel id='4' lang='en' international='1'/>"	// en-ww
				+ "<channel id='5' lang='fr'/>"
				+ "</channels>";
		ChannelProvider provider = new ChannelProvider(app);
		// Priority is fr, then en-ww, then xx-ww, giving 5 (fr), then 4 (en, international), then
		// 3 (DE, international). Channels 1 and 2 match no entry, so they come last and disabled.
		provider.ParseChannels(new ByteArrayInputStream(lineup.getBytes(StandardCharsets.UTF_8)), new String[] { "fr", "en-ww", "xx-ww" });
		assertEquals(Arrays.asList(5, 4, 3, -1, -2), ids(provider.query(null)));
	}
}
