/*
 * Checks how AdProvider loads the ad list, caches banner images, picks a banner for the first
 * channel and counts shows. Every check goes through the AppRun helpers against the local backend
 * at localhost:18931. loadAds reloads the list and waits for the banner downloads. banner and adId
 * sample AdProvider.queryBanner. shown reports a show, and each report raises the ad's count
 * toward its max. Once an ad reaches its max, the next picks fall to another ad.
 */
package com.torbedor.tv.generic;

import android.app.Application;
import android.preference.PreferenceManager;

import com.norvolin.tv.tv3gtv_by.R;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;
import org.robolectric.RuntimeEnvironment;

import static com.torbedor.tv.generic.AppRun.adId;
import static com.torbedor.tv.generic.AppRun.banner;
import static com.torbedor.tv.generic.AppRun.loadAds;
import static com.torbedor.tv.generic.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The banner choice and the show counts, through TvProvider2 against the stand-in. */
@RunWith(HostRunner.class)
public class AdProviderTest {
	/**
	 * Application from Robolectric, used for the default preferences, string resources and the
	 * cache directory.
	 */
	private Application app;

	@Before
	public void setUp() {
		// Clears the request log before each test, so that requests() sees only the requests this
		// test causes.
		AppRun.start();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Samples 40 picks into a set, so a singleton result means no other banner came up in 40
	 * tries.
	 */
	private static Set<String> banners() {
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < 40; i++)
			seen.add(banner());
		return seen;
	}

	/** The list is posted for with the device and registration fields, each banner fetched, then checked with a 304. */
	@Test
	public void reloadPostsDeviceAndRegistrationFieldsAndKeepsBannersFresh() throws Exception {
		// The registration fields are stored under the keys named by string resources and must
		// appear at the end of the POST body.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.preferences_email), "viewer@example.com")
				.putString(app.getString(R.string.preferences_gender), "f").putString(app.getString(R.string.preferences_birthday), "1990").commit();
		loadAds();
		// URLEncoder encodes did and device as UTF-8, and turns the email's "@" into "%40". The
		// language value is not encoded.
		assertEquals(Arrays.asList("POST /ads did=" + URLEncoder.encode(TvApplication.getUniqueDeviceId(), "UTF-8")
				+ "&device=" + URLEncoder.encode(TvApplication.getDevice(), "UTF-8") + "&language=" + TvApplication.getLanguage()
				+ "&platform=android&sf=by&email=viewer%40example.com&gender=f&birthday=1990"), AppRun.requests("POST"));
		// loadAds returns only after the third spare.png request, which is last in this list, so
		// all five downloads have arrived by then.
		assertEquals(Arrays.asList("GET /banners/spare.png", "GET /banners/spare.png", "GET /banners/tall.png", "GET /banners/wide.png",
				"GET /banners/spare.png"), AppRun.requests("GET /banners"));

		// The cached banner is named by the URL-encoded full banner URL inside the cache
		// directory.
		File tall = new File(app.getCacheDir(), URLEncoder.encode("http://localhost:18931/banners/tall.png", "UTF-8"));
		long modified = tall.lastModified();
		// Changes the content but restores the old modification time. If the second reload
		// downloaded the file again, "kept" would be gone.
		Files.write(tall.toPath(), "kept".getBytes());
		tall.setLastModified(modified);
		loadAds();
		assertEquals("kept", new String(Files.readAllBytes(tall.toPath())));
	}

	/** Top priority among the valid ads, by weight (3:1), each until its max; then lower priority; then none. */
	@Test
	public void bannerIsChosenByPriorityAndWeightAmongValidAdsUnderTheirMax() throws InterruptedException {
		loadAds();
		int tall = 0;
		// With weights 3:1, about 300 of 400 picks should be tall. The standard deviation is
		// sqrt(400 × 0.75 × 0.25) ≈ 8.7, so the bounds 240 and 360 lie about 7 deviations out.
		for (int i = 0; i < 400; i++) {
			String banner = banner();
			assertTrue(banner, banner.equals("tall.png") || banner.equals("wide.png"));
			tall += banner.equals("tall.png") ? 1 : 0;
		}
		assertTrue("tall " + tall + " of 400", tall > 240 && tall < 360);
		int summer = adId("tall.png"), winter = adId("wide.png");
		// Two shows bring tall.png to its max, which leaves wide.png as the only valid ad of top
		// priority.
		shown(summer);
		shown(summer);
		assertEquals(Collections.singleton("wide.png"), banners());
		// One show exhausts wide.png, so the pick falls to the lower-priority spare.png.
		shown(winter);
		assertEquals(Collections.singleton("spare.png"), banners());
		shown(adId("spare.png"));
		assertEquals(Collections.singleton("none"), banners());
	}

	/** Show counts are kept per ad through a reload of the list and a restart (adstat). */
	@Test
	public void showCountsSurviveAReloadAndARestart() throws InterruptedException {
		loadAds();
		int summer = adId("tall.png");
		shown(summer);
		shown(summer);
		// The reload must not reset the counts.
		loadAds();
		assertEquals(Collections.singleton("wide.png"), banners());
		// A fresh TvProvider2 acts as a restart, so the counts have to come back from stored data.
		Robolectric.setupContentProvider(TvProvider2.class, app.getPackageName());
		loadAds();
		assertEquals(Collections.singleton("wide.png"), banners());
	}
}
