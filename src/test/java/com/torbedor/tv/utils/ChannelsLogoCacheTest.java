/*
 * Checks how TvApplication's logo cache gets a channel logo. A logo that the bundled sync package
 * stored comes back at once with no request. A logo not stored gives null first, and is then
 * fetched from the local HTTP server. The fetch is followed by a change notice on the channels
 * URI, after which the logo is returned.
 */
package com.torbedor.tv.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.torbedor.tv.generic.TvApplication;
import com.torbedor.tv.generic.TvProvider2;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.HostRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStandIn;

import static com.norvolin.tv.app.activity.MainScreenActivityTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class ChannelsLogoCacheTest {

	@Test
	public void logoComesFromTheSyncedFileElseIsFetchedAndTheChannelsChange() throws Exception {
		BackendStandIn.start();
		// Empties the shared request log so the final checks see only this test's requests.
		BackendStandIn.clearRequests();
		Context context = RuntimeEnvironment.getApplication();
		String stored = "http://localhost:18931/logos/103.png";
		String remote = "http://localhost:18931/logos/102.png";
		// the bundled package stores the logo of channel 103 before its channels are in
		waitFor("bundled channels", () -> {
			// Polls until the provider holds channel rows, which shows the bundled package has
			// been applied.
			Cursor channels = context.getContentResolver().query(TvProvider2.CHANNELS_URI, null, "_id", null, null);
			channels.close();
			return channels.getCount() > 0;
		});
		final AtomicBoolean changed = new AtomicBoolean();
		// Registered before the cache is read, so the notice that follows the fetch is not missed.
		context.getContentResolver().registerContentObserver(TvProvider2.CHANNELS_URI, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				changed.set(true);
			}
		});

		ChannelsLogoCache cache = TvApplication.getLogoCache();
		assertNotNull(cache.getBitmap(103, stored));
		// Null first, then after the change notice the same call returns a bitmap.
		assertNull(cache.getBitmap(102, remote));
		waitFor("channels changed", changed::get);
		assertNotNull(cache.getBitmap(102, remote));
		// The logged line ends in ? because the server appends the raw query even when it is
		// empty, so the fetch URL carried an empty query. The stored 103 logo was never requested.
		assertTrue(BackendStandIn.requests().contains("GET /logos/102.png?"));
		assertFalse(BackendStandIn.requests().contains("GET /logos/103.png?"));
	}
}
