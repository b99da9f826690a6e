/*
 * Serves channels, clips, banners, ad actions, casts and sync state under the app's package name
 * as authority, handing each URI to a helper object. onCreate registers the URI patterns,
 * publishes the static base URIs that other classes read, and builds the helpers. The ad and VOD
 * helpers share one scheduled downloader thread, and Sync2 runs on its own single thread; both
 * threads run at low priority. An update on the sync URI starts a sync, updates and deletes on ad
 * actions signal or reload ads, and inserts are rejected.
 */
package com.torbedor.tv.generic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class TvProvider2 extends ContentProvider implements ThreadFactory {

    public static final String KEY_ROWID = "_id";

	private static UriMatcher uriMatcher;
    private static final int CHANNELS    = 0;
    private static final int CLIPS       = 1;
    private static final int BANNER      = 2;
    private static final int AD_ACTIONS  = 3;
    private static final int ALL_CASTS   = 4;
    private static final int SYNC_STATE  = 5;

    private static final int URI_SUFFIX_FIRST = 0;

    /**
     * getType indexes this array by match code, so its order must follow the constants CHANNELS
     * through SYNC_STATE (0 to 5).
     */
    private static final String[] CURSOR_TYPE = new String[] {
	    "vnd.android.cursor.dir/vnd.torbedor.channels",
	    "vnd.android.cursor.dir/vnd.torbedor.clips",
	    "vnd.android.cursor.item/vnd.torbedor.banner",
	    "vnd.android.cursor.dir/vnd.torbedor.adactions",
	    "vnd.android.cursor.dir/vnd.torbedor.casts",
	    "vnd.android.cursor.item/vnd.torbedor.sync",
	};

	/**
	 * These are static and non-final, so they stay null until onCreate runs; Sync2 and
	 * TvApplication rely on SYNC_URI.
	 */
	public static Uri CHANNELS_URI;
	public static Uri CLIPS_URI;
	public static Uri BANNER_URI;
	public static Uri AD_ACTIONS_URI;
	public static Uri CASTS_URI;
	public static Uri SYNC_URI;

    /**
     * Both executors use this provider as their thread factory, so their threads run at minimum
     * priority.
     */
    private final ScheduledExecutorService mDownloader = Executors.newSingleThreadScheduledExecutor(this);
    private final ExecutorService mSyncHost = Executors.newSingleThreadExecutor(this);

	private ChannelProvider mChannelProvider;
	private CastProvider mCastProvider;
	private Sync2 mSyncAgent;
	private VodProvider mVodProvider;
	private AdProvider mAdProvider;

	@Override public boolean onCreate() {
		final Context ctx = getContext();
		String AUTHORITY = ctx.getApplicationInfo().packageName;

        // The "#" patterns match only a numeric last segment, which query then parses with
        // Integer.parseInt or Long.parseLong.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "channels", CHANNELS);
        uriMatcher.addURI(AUTHORITY, "clips/#", CLIPS);
        uriMatcher.addURI(AUTHORITY, "banner/#", BANNER);
        uriMatcher.addURI(AUTHORITY, "adactions/#", AD_ACTIONS);
        uriMatcher.addURI(AUTHORITY, "casts/#", ALL_CASTS);
        uriMatcher.addURI(AUTHORITY, "sync", SYNC_STATE);

        String commonURI = "content://" + AUTHORITY + "/";

        CHANNELS_URI = Uri.parse(commonURI + "channels");
        // ChannelProvider and CastProvider receive their base URIs before they are constructed
        // below.
        ChannelProvider.setBaseUri(CHANNELS_URI);
        CLIPS_URI = Uri.parse(commonURI + "clips");
        BANNER_URI = Uri.parse(commonURI + "banner");
        AD_ACTIONS_URI = Uri.parse(commonURI + "adactions");
        CASTS_URI = Uri.parse(commonURI + "casts");
        CastProvider.setBaseUri(CASTS_URI);
        SYNC_URI = Uri.parse(commonURI + "sync");

        mChannelProvider = new ChannelProvider(ctx);
    	mCastProvider = new CastProvider(ctx, this);
    	mSyncAgent = new Sync2(ctx, mChannelProvider, mCastProvider, mSyncHost);
    	mAdProvider = new AdProvider(ctx, mDownloader);
    	mVodProvider = new VodProvider(ctx, mDownloader);

        return true;
	}
	
	@Override public Cursor query(
			Uri uri,
			String projection[],
			String selection,
			String[] selectionArgs,
			String sortOrder) {

		Cursor result = null;
		
        switch (uriMatcher.match(uri)) {
        case CHANNELS:
        	result = mChannelProvider.query(selection);
        	break;
        case CLIPS:
        	result = mVodProvider.queryClipList(
			        	Integer.parseInt(uri.getLastPathSegment()),
						uri,
			        	selection,
			        	sortOrder);
        	break;
        case BANNER:
            result = mAdProvider.queryBanner(Integer.parseInt(uri.getLastPathSegment()));
        	break;
        case AD_ACTIONS:
            result = mAdProvider.queryActions(Integer.parseInt(uri.getLastPathSegment()));
        	break;
		// The selection string is parsed as an int, so a null or non-numeric selection throws
		// NumberFormatException.
		case ALL_CASTS:
        	result = mCastProvider.query(
        			Long.parseLong(uri.getLastPathSegment()),
					Integer.parseInt(selection));
        	break;
		case SYNC_STATE:
			// Returns null while the sync is idle.
			result = mSyncAgent.queryState();
			break;
		default: throw new IllegalArgumentException("Unsupported URI:" + uri);
		}
		
        return result;
	}

	@Override public String getType(Uri uri) {
		String result;
		try {
			// An unmatched URI gives UriMatcher.NO_MATCH (-1), which indexes out of bounds; the
			// catch turns that into IllegalArgumentException.
			result = CURSOR_TYPE[uriMatcher.match(uri)];
		} catch (Throwable t) {
			throw new IllegalArgumentException("Unsupported URI:" + uri);
		}
		return result;
	}

	@Override public Uri insert(Uri uri, ContentValues contentvalues) {
		throw new IllegalArgumentException("Unsupported URI:" + uri);
	}

	/**
	 * Always reports 0 rows; the ad-actions delete only triggers a reload.
	 */
	@Override public int delete(Uri uri, String s, String[] as) {
        int result = 0;
        switch (uriMatcher.match(uri)) {
        case AD_ACTIONS: mAdProvider.Reload(); break;
		default: throw new IllegalArgumentException("Unsupported URI:" + uri);
		}
        return result;
	}
	
	@Override public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        int result = 0;
        switch (uriMatcher.match(uri)) {
        case AD_ACTIONS: mAdProvider.signalAction(Integer.parseInt(uri.getLastPathSegment()), contentvalues); break;
        // Reached from Sync2.proceed(Context); a sync already pending or finished makes this do
        // nothing, and 0 is still returned.
        case SYNC_STATE: mSyncAgent.proceed(); break;
		default: throw new IllegalArgumentException("Unsupported URI:" + uri);
		}
        return result;
	}

	@Override public Thread newThread(Runnable runnable) {
		Thread t = Executors.defaultThreadFactory().newThread(runnable);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	}

}
