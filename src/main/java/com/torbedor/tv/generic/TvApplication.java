/*
 * Reads app-wide configuration once, mostly from string resources, into static fields that the
 * rest of the app reads through static getters, and then asks the provider to start a sync. URL
 * templates are filled with platform, device, language and storefront when their getter is called.
 * initConfig also builds the device id, the auth URL, operator permission from the SIM subscriber
 * id, an optional proxy, icon sizes, caches and a low-priority background executor. Until
 * initConfig has run, the getters return null, false or zero.
 */
package com.torbedor.tv.generic;

import android.app.Application;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torbedor.tv.utils.ChannelsLogoCache;
import com.torbedor.tv.utils.ChannelsPreviewCache;
import com.torbedor.tv.utils.DeviceIdUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpHost;

public class TvApplication extends Application implements ThreadFactory {

	/**
	 * Example: width "480" and height "320" give "sync_480x320.mp3", the asset that Sync2 copies
	 * for presync.
	 */
	public static String getPresyncFilename() {
		return String.format("sync_%sx%s.mp3", presyncWidth, presyncHeight);
	}
	
	public static String getPid() {
		return pid;
	}

	public static String getPlatform() {
		return platform;
	}

	public static String getStorefront() {
		return storefront;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static String getDevice() {
		return deviceModel;
	}

	public static String getUniqueDeviceId() {
		return deviceId;
	}

	public static String getLanguage() {
		return language;
	}

	/**
	 * An empty sync URL resource turns off the download stage in Sync2.run.
	 */
	public static boolean useSyncPackage() {
		return !TextUtils.isEmpty(syncUrl);
	}

	/**
	 * The template is filled in order with platform, device, language, storefront and revision;
	 * the result is null when no sync URL is configured.
	 */
	public static String getSyncUrl(String revision) {
		return TextUtils.isEmpty(syncUrl) ? null : String.format(syncUrl, platform, device, language, storefront, revision);
	}

	public static String getChannelsUrl() {
		return TextUtils.isEmpty(channelsUrl) ? null : String.format(channelsUrl, platform, device, language, storefront);
	}

	/**
	 * The resource was already formatted with width and height in initConfig; if no %s remains, it
	 * is returned unchanged.
	 */
	public static String getPresyncChannelsUrl() {
		return !presyncChannelsUrl.contains("%s") ? presyncChannelsUrl : String.format(presyncChannelsUrl, platform, device, language, storefront);
	}

	/**
	 * Lowercases the list and splits it on commas, trimming spaces around them; for example "En ,
	 * DE" gives ["en", "de"]. Returns null when the resource was empty.
	 */
	public static String[] getPresyncLanguages() {
		return presyncLanguages == null ? null :  presyncLanguages.toLowerCase().split(" *, *");
	}

	public static String getAuthUrl () {
		return authUrl;
	}

	public static String getSettingsUrl () {
		return settingsUrl;
	}

	public static String getAdvUrl () {
		return advUrl;
	}

	public static HttpHost getProxy() {
		return proxy;
	}

	public static String getInsttype () {
		return insttype;
	}

	public static String getAllowedImsi () {
		return allowedImsi;
	}

	public static boolean isOnly_3g() {
		return only_3g;
	}

	public static URL getBaseUrl() {
		return baseUrl;
	}

	public static int getIconWidth() {
		return iconWidth;
	}

	public static int getIconHeight() {
		return iconHeight;
	}

	public static Resources getAppResources() {
		return appResources;
	}


	public static ChannelsLogoCache getLogoCache() {
		return logoCache;
	}

	public static ChannelsPreviewCache getPreviewCache() {
		return previewCache;
	}
    
	public static ScheduledExecutorService getBackgroundExecutor() {
		return backgroundExecutor;
	}

	public static boolean isShowAds() {
		return showAds;
	}

	public static boolean isOperatorAllowed() {
		return operatorAllowed;
	}

	/**
	 * Config must be loaded before the sync starts, since the sync code reads these statics;
	 * Sync2.proceed reaches TvProvider2 through the content resolver.
	 */
	@Override public void onCreate() {
		super.onCreate();

		initConfig();
		
		Sync2.proceed(this);
	}

	private void initConfig() {
		pid = getString(R.string.config_pid);
		platform = getString(R.string.config_platform);
		storefront = getString(R.string.config_storefront);
		// Language comes from the device's default locale, not from a resource.
		language = Locale.getDefault().getLanguage();
		insttype = getString(R.string.config_insttype);
		syncUrl = getString(R.string.config_sync_url);
		settingsUrl = getString(R.string.config_settings_url);
		advUrl = getString(R.string.config_adv_url);
		userAgent = getString(R.string.config_user_agent);

		presyncHeight = getString(R.string.config_presync_height);
		presyncWidth = getString(R.string.config_presync_width);
		// Example: width 480 and height 320 give "_480x320". device becomes the platform plus this
		// suffix, and deviceModel becomes the URL-encoded Build.MODEL plus the suffix.
		String presyncSize = "_" + presyncWidth + "x" + presyncHeight;
		
		device = platform + presyncSize;
		String deviceModel_encoded;
		try {
			deviceModel_encoded = URLEncoder.encode(Build.MODEL, "UTF-8");
			deviceModel = deviceModel_encoded + presyncSize;
		} catch (Throwable t) {
			deviceModel_encoded = device;
			deviceModel = device;
		}
		
		try {
			baseUrl = new URL(getString(R.string.config_base_url));
		} catch (MalformedURLException e) {
			throw new RuntimeException("invalid baseUrl in config:", e);
		}

		channelsUrl = getString(R.string.config_channels_url);
		// The presync channels resource is formatted with width and height here;
		// getPresyncChannelsUrl may format it again.
		presyncChannelsUrl = getString(R.string.config_presync_channels_url, presyncWidth, presyncHeight);
		presyncLanguages = getString(R.string.config_presync_languages);
		if (TextUtils.isEmpty(presyncLanguages)) {
			presyncLanguages = null;
		}

		allowedImsi = getString(R.string.config_allowed_imsi);
		only_3g = "true".equalsIgnoreCase(getString(R.string.config_only_3g));
		showAds = "true".equalsIgnoreCase(getString(R.string.config_showAds));

		// When an IMSI prefix is configured, the operator is allowed only if the SIM subscriber id
		// starts with it, and a null id is not allowed. With no prefix every operator is allowed.
		if (!TextUtils.isEmpty(allowedImsi)) {		// bound to an operator
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			operatorAllowed = imsi != null && imsi.startsWith(allowedImsi);
		} else {
			operatorAllowed = true;
		}

		appResources = getResources();
		// Dimensions are cut down to whole pixels by the int cast.
		iconWidth = (int) appResources.getDimension(R.dimen.logo_width);
		iconHeight = (int) appResources.getDimension(R.dimen.logo_height);

		String proxyUrl = getString(R.string.config_proxy);
		if (!TextUtils.isEmpty(proxyUrl)) {		// we have a proxy!
			// The proxy host is the resource value, with a fixed port 80 and the http scheme.
			proxy = new HttpHost(proxyUrl, 80, "http");
		}

		try {
			deviceId = DeviceIdUtils.getDeviceId(this);
			// The placeholders are plain text replacements; the model used here is the encoded one
			// without the size suffix. Any failure, including the device id lookup, stops startup
			// with a RuntimeException.
			authUrl = getString(R.string.config_auth_url)
					.replace("$DEVICEID", deviceId)
					.replace("$DEVICEMODEL", deviceModel_encoded)
					.replace("$LOCALE", language)
					.replace("$SF", storefront);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException("invalid authUrl in config:", t);
		}

		// This object is the thread factory, so the background thread runs at minimum priority.
		backgroundExecutor = Executors.newSingleThreadScheduledExecutor(this);
		logoCache = new ChannelsLogoCache(this);
		previewCache = new ChannelsPreviewCache();
	}

	/**
	 * Uses the default factory's thread and only lowers its priority.
	 */
	@Override public Thread newThread(Runnable runnable) {
		Thread t = Executors.defaultThreadFactory().newThread(runnable);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	}

	private static String pid;
	private static String platform;
	private static String storefront;
    private static String userAgent;
	private static String device;
	private static String deviceId;
	private static String deviceModel;
	private static String language;
	private static String syncUrl;
	private static String channelsUrl;
	private static String authUrl;
	private static String settingsUrl;
	private static HttpHost proxy;
	private static String presyncChannelsUrl;
	private static String presyncLanguages;
	private static String presyncWidth;
	private static String presyncHeight;
	private static boolean showAds;
	private static String advUrl;
	private static String insttype;
	private static String allowedImsi;
	private static boolean operatorAllowed;
	private static boolean only_3g;
	private static URL baseUrl;
	private static int iconWidth;
	private static int iconHeight;
	private static Resources appResources;
	private static ChannelsLogoCache logoCache;
	private static ChannelsPreviewCache previewCache;
	private static ScheduledExecutorService backgroundExecutor;
}
