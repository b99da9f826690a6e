/*
 * Supplies ad banners and their click actions to the app, and reports shown and clicked ads back
 * to servers. AdProvider runs on a scheduled executor. Each pass downloads and parses an ad list
 * when a reload is pending, sorts it, and restores per-ad show counts and ETags from a parcel
 * file. It then refreshes the banner images in cache files and reschedules itself. The static
 * helpers send queries, updates and deletes to content-resolver URIs, while the instance methods
 * of the same names build cursors from the loaded list. queryBanner picks a weighted random banner
 * among the highest-priority suitable ads and encodes its list index in a row id, which
 * queryActions and signalAction decode again; AdAction runs a chosen action on an Activity and
 * then signals it.
 */
package com.torbedor.tv.generic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import com.torbedor.tv.database.VideoStream;
import com.torbedor.tv.utils.FileDownloadUtil;
import com.torbedor.tv.utils.FileUtil;
import com.torbedor.tv.utils.ParcelUtil;
import com.norvolin.tv.app.RegistrationPreferencesActivity;
import com.norvolin.tv.app.activity.WebViewActivity;
import com.norvolin.tv.app.shared.IOHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdProvider implements Runnable {

	/**
	 * Issues a delete on the ad-actions URI with the path id 0, passing no selection.
	 */
	public static void Reload(Context ctx) {
		ContentResolver cr = ctx.getContentResolver(); 
		cr.delete(Uri.withAppendedPath(TvProvider2.AD_ACTIONS_URI, "0"), null, null);
	}

	/**
	 * query specified ad banner
	 * @param ctx
	 * @param ChannelId
	 * @return Cursor::CURSOR (null if there is no banner)
	 */
	public static Cursor queryBanner(Context ctx, int ChannelId) {
		ContentResolver cr = ctx.getContentResolver(); 
		// Appends the channel id to BANNER_URI as the last path segment; the returned cursor is
		// the caller's to close.
		return cr.query(Uri.withAppendedPath(TvProvider2.BANNER_URI, Integer.toString(ChannelId)), null, null, null, null);
	}
	
	/**
	 * query actions for specified ad
	 * @param ctx
	 * @param BannerId
	 * @return Cursor::CURSOR_ACTION (null if there are no actions)
	 */
	public static Cursor queryActions(Context ctx, int BannerId) {
		ContentResolver cr = ctx.getContentResolver(); 
		// The banner's row id, as built by queryBanner, becomes the path segment, so the ad's list
		// index travels in the bits above the low byte.
		return cr.query(Uri.withAppendedPath(TvProvider2.AD_ACTIONS_URI, Integer.toString(BannerId)), null, null, null, null);
	}
	
	/**
	 * put signal to queue
	 * @param ctx
	 * @param idAction
	 */
	public static void signalAction(Context ctx, int idAction, int idChannel, int Duration) {
		// Packs the channel and viewing duration under the same keys that the instance
		// signalAction reads back and that beacon URL patterns use as placeholders; idAction goes
		// into the URI path.
		ContentValues val = new ContentValues(2);
		val.put(KEY_CHANNEL, Integer.valueOf(idChannel));
		val.put(KEY_DURATION, Integer.valueOf(Duration));
		ContentResolver cr = ctx.getContentResolver(); 
		cr.update(Uri.withAppendedPath(TvProvider2.AD_ACTIONS_URI, Integer.toString(idAction)), val, null, null);
	}

	/**
	 * Column positions follow the CURSOR and CURSOR_ACTION layouts, where _id is first and url
	 * second.
	 */
	public static int getRowId(Cursor c) {
		return c.getInt(CURSOR_COLUMN_ROWID);
	}
	public static String getUrl(Cursor c) {
		return c.getString(CURSOR_COLUMN_URL);		
	}

	/**
	 * Indexes into the rows built by queryBanner and queryActions; the TYPE column exists only in
	 * CURSOR_ACTION rows.
	 */
	private static final int CURSOR_COLUMN_ROWID	= 0;
	private static final int CURSOR_COLUMN_URL		= 1;
	private static final int CURSOR_COLUMN_TYPE		= 2;
	
	private static final String KEY_URL = "url";
	private static final String KEY_TYPE = "type";

	private static final String[] CURSOR = {"_id", KEY_URL}; 
	private static final String[] CURSOR_ACTION = {"_id", KEY_URL, KEY_TYPE}; 
	
	/**
	 * Type codes also index AdAction.mTitleId, so their values must stay in step with that table's
	 * order.
	 */
	private static final int ACTION_TYPE_LINK = 1;
	private static final int ACTION_TYPE_EMAIL = 2;
	private static final int ACTION_TYPE_CALL = 3;
	private static final int ACTION_TYPE_SWITCH = 4;
	private static final int ACTION_TYPE_EXT_LINK = 5;

	/**
	 * Used both as ContentValues keys for signalAction and as placeholder text replaced inside
	 * beacon URLs.
	 */
	private static final String KEY_CHANNEL = "__CHANNEL__";
	private static final String KEY_DURATION = "__DURATION__";
	private static final String STAT_FILE_NAME = "adstat";
	/**
	 * Written as the first int of the statistics parcel; LoadStatistics ignores a file whose first
	 * int differs.
	 */
	private static final int STAT_FILE_SIGN = 0x11101350; 
	

	private final ScheduledExecutorService	mDownloadService;
	/**
	 * Replaced as a whole on each successful reload and kept sorted by compareTo, highest priority
	 * first, which queryBanner relies on. Null until the first download yields at least one ad.
	 */
	private ArrayList<AdInfo>				mAdvertisement;
	private final Random					mRndSelector = new Random();
	private final Context					mContext;
	/**
	 * Starts true so the first run downloads the ad list; cleared only after a download that
	 * parses at least one ad.
	 */
	private boolean							mReloadRequested = true;
	
	AdProvider(Context context, ScheduledExecutorService DownloadService) {
		mContext = context;
		mDownloadService = DownloadService;
	}
	
	/**
	 * Does nothing while TvApplication.isShowAds() is false; otherwise it flags a fresh download
	 * and submits a run at once instead of waiting for the next scheduled pass.
	 */
	void Reload() {
		if (TvApplication.isShowAds()) {
			mReloadRequested = true;
			mDownloadService.submit(this);
		}
	}
	
	/**
	 * query specified ad banner
	 * @param idChannel
	 * @return Cursor::CURSOR or null if there are no
	 */
	Cursor queryBanner(int idChannel) {
		// Returns null before the first successful download.
		if (mAdvertisement == null)
			return null;
		int ctAdv = mAdvertisement.size(); 
		if (ctAdv <= 0)
			return null;
		// build array of suitable Ad
		long time = System.currentTimeMillis();
		// Collects suitable ads in list order. Because the list is sorted by descending priority,
		// the first suitable ad fixes maxPriority, and the loop stops at the first suitable ad of
		// lower priority, leaving only the top priority tier. Ads with weight 0 join the tier but
		// add nothing to Weight.
		AdInfo[] Suitable = new AdInfo[ctAdv];
		int[] idxSuitable = new int[ctAdv];
		int ctSuitable = 0;
		int Weight = 0;
		int maxPriority = 0;
		for (int i = 0; i < ctAdv; i += 1) {
			AdInfo ad = mAdvertisement.get(i);
			if (ad.isSuitable(time, idChannel)) {
				if (ctSuitable <= 0) {
					maxPriority = ad.mPriority; 
				} else
					if (ad.mPriority < maxPriority) {
						break; // break if ctSuitable > 0 and smaller   
				}
				Weight += ad.mWeight;
				Suitable[ctSuitable] = ad;
				idxSuitable[ctSuitable] = i;
				ctSuitable += 1;
				Log.i("queryBanner", ad.mBannerUrl);
			}
		}
		// No suitable ad, or a tier whose weights sum to 0, yields no banner.
		if (Weight <= 0)
			return null;
		// choose appropriate ad 
		Weight = mRndSelector.nextInt(Weight);
		// Weighted pick: nextInt returns 0 to Weight-1, and each ad's weight is subtracted until
		// the value goes negative. With weights 3 and 1, draws 0, 1 and 2 select the first ad and
		// draw 3 the second. If the picked banner file can't be obtained, the value stays
		// negative, so the next suitable ad that has a file is returned instead.
		for (int i = 0; i < ctSuitable; i += 1) {
			Weight -= Suitable[i].mWeight;
			if (Weight < 0) {
				String bannerFilePath = Suitable[i].getBannerFilePath(mContext);
				if (bannerFilePath != null) { 
					MatrixCursor cursor = new MatrixCursor(CURSOR, 1);
					// The row id is the ad's index in mAdvertisement shifted left 8 bits, leaving
					// the low byte 0 to mean the banner itself; index 2 gives 512.
					cursor.addRow(new Object[] {Long.valueOf(idxSuitable[i] << 8), bannerFilePath});
					return cursor;
				}
			}
		}
		return null;
	}
	
	/**
	 * query actions for specified ad
	 * @param idAd
	 * @return Cursor::CURSOR_ACTION or null
	 */
	Cursor queryActions(int idAd) {
		// Any failure, such as no loaded list or an index outside it, is printed and yields null.
		try {
			ArrayList<Action> Actions = mAdvertisement.get(idAd >> 8).mActions;
			int ctActions = Actions.size();
			if (ctActions > 0) {
				MatrixCursor CursorAction = new MatrixCursor(CURSOR_ACTION, ctActions);
				// Each action's id is the ad's id plus its 1-based position, so ad 512's third
				// action gets 515. The increment runs before the email check, so a skipped email
				// action still uses up its position and later ids keep matching mActions. The low
				// byte holds positions up to 255.
				for (Action actionInfo:Actions) {
					// low byte of the id is the 1-based index in mActions
					++idAd;
					// Email actions are listed only when RegistrationPreferencesActivity reports a
					// valid email.
					if (actionInfo.mType != ACTION_TYPE_EMAIL || RegistrationPreferencesActivity.isEmailValid(mContext))
						CursorAction.addRow(new Object[] {
							Long.valueOf(idAd),
							actionInfo.mUrl,
							Integer.valueOf(actionInfo.mType)
						});
				}
				return CursorAction;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * put signal to queue
	 * @param idAction
	 * @param val
	 */
	void signalAction(int idAction, ContentValues val) {
		try {
			// getAsInteger returns null for a missing key, so values lacking either key fail here
			// and the failure is only printed.
			int idChannel = val.getAsInteger(KEY_CHANNEL).intValue();
			int Duration = val.getAsInteger(KEY_DURATION).intValue();
			// The bits above the low byte select the ad, and the low byte selects the action: 515
			// gives ad 2 and mActions.get(2), while 512 is the banner itself.
			AdInfo ad = mAdvertisement.get(idAction >> 8);
			HttpClient httpClient = FileDownloadUtil.getHttpClient();
			idAction &= 0xFF;
			if (idAction != 0) {
				Action actionInfo = ad.mActions.get(idAction - 1);
				// For an email action, the action URL itself is fetched once and its body drained
				// before the beacons are queued.
				if (actionInfo.mType == ACTION_TYPE_EMAIL) {
					httpClient.execute(new HttpGet(actionInfo.mUrl)).getEntity().consumeContent();
				}
				// Beacons go out on mDownloadService, so this method returns without waiting for
				// them.
				actionInfo.Signal(mDownloadService, httpClient, idChannel, Duration);
			} else {
				ad.Signal(mDownloadService, httpClient, idChannel, Duration);
				// Only banner impressions, the low byte 0, count toward mShowLimit and are written
				// to disk right away, under the lock that the download pass saves and loads with.
				synchronized (this) {
					ad.mCtShow += 1;
					SaveStatistics();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	
	public static class AdAction {

        /**
         * Title string ids indexed by action type code; entry 0 belongs to no type.
         */
        private static final int[] mTitleId = {
            0,
            R.string.open_link,
            R.string.send_spam,
            R.string.call,
            R.string.switch_channel,
            R.string.open_link
        };

		private final Activity	mOwner;
		private final int		mId;
		private final String	mUrl;
		private final int		mType;
		
		/**
		 * Reads one row of a CURSOR_ACTION cursor at its current position, so the cursor must
		 * already be moved to a row.
		 */
		public AdAction(Activity ctx, Cursor c) {
			mOwner = ctx;
			mId = c.getInt(CURSOR_COLUMN_ROWID);
			mUrl = c.getString(CURSOR_COLUMN_URL);
			mType = c.getInt(CURSOR_COLUMN_TYPE);
		}

		/**
		 * Runs the local part of the action, then always reports it with the stored row id. EMAIL
		 * and CALL do nothing here; an email action's request is made by signalAction.
		 */
		public void Execute(int idChannel, int Duration) {
	        switch (mType) {
	            case ACTION_TYPE_LINK:
	                doOpenLink();
	                break;

	            case ACTION_TYPE_EXT_LINK:
	                doOpenExtLink();
	                break;

	            case ACTION_TYPE_SWITCH:
					doSwitchChannel();
	                break;

	            case ACTION_TYPE_EMAIL:
	                break;

	            case ACTION_TYPE_CALL:
	                break;
	        }
	        signalAction(mOwner, mId, idChannel, Duration);
		}

		@Override
		public String toString() {
			// mType indexes the title table directly. Type 0 maps to resource 0, and EXT_LINK (5)
			// has the same title as LINK.
			return mOwner.getString(mTitleId[mType]);
		}

		/**
		 * Opens the URL inside the app's WebViewActivity, then finishes the owning activity.
		 */
		private final void doOpenLink() {
            final Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl), mOwner, WebViewActivity.class);
            mOwner.startActivityIfNeeded(BrowserIntent, -1); // don't start new activity if just switch to this task
            mOwner.finish();
		}
		/**
		 * Uses an implicit ACTION_VIEW intent, so the system picks the viewer, then finishes the
		 * owning activity.
		 */
		private final void doOpenExtLink() {
            final Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            mOwner.startActivityIfNeeded(BrowserIntent, -1); // don't start new activity if just switch to this task
            mOwner.finish();
		}
		private final void doSwitchChannel() {
			int idChannel;
			// mUrl holds a channel id, optionally followed by a colon and a clip part. The
			// substring passed on keeps the colon, so "12:abc" gives channel 12 and ":abc". A
			// non-numeric id makes parseInt throw out of Execute before signalAction runs.
			int posColon = mUrl.indexOf(':');
			if (posColon > 0)
				idChannel = Integer.parseInt(mUrl.substring(0, posColon));
			else
				idChannel = Integer.parseInt(mUrl);
			// Scans the channels for the first matching id, opens it and stops; an id that isn't
			// found opens nothing.
			Cursor cursor = ChannelProvider.managedQuery(mOwner, false);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (ChannelProvider.getChannelId(cursor) != idChannel)
						continue;
					// A VOD channel opens only when a clip part is given; any other channel opens
					// its stream directly.
					if (ChannelProvider.isChannelVOD(cursor)) {
						if (posColon > 0) {
							Cursor clips = VodProvider.managedQuery(mOwner, idChannel, ChannelProvider.getChannelUrl(cursor), mUrl.substring(posColon));
							if (clips != null) {
								// Blocks, polling every 100 ms, until the VOD query returns at
								// least one clip, for at most 10 seconds; a clip the feed lacks
								// opens nothing.
								for (int i = 0; !clips.moveToFirst() && i < 100; i++) {
									SystemClock.sleep(100);
									clips.requery(); 
								}
								if (clips.getCount() > 0)
									new VideoStream(cursor, clips).Open(mOwner, true);
								// The clips cursor is released from activity management before it
								// is closed, as the channel cursor is below.
								mOwner.stopManagingCursor(clips);
								clips.close();
							}
						}
					} else {
						new VideoStream(cursor, null).Open(mOwner, true);
					} 
					break;
				}
				mOwner.stopManagingCursor(cursor);
				cursor.close();
			}
		}
	}
	

	/**
	 * Each pass first reloads the list when requested, then refreshes every banner file. An empty
	 * result keeps the reload flag set and retries after 60 seconds; otherwise passes repeat every
	 * 5 minutes.
	 */
	public void run() {
		HttpClient httpClient = FileDownloadUtil.getHttpClient();
		if (mReloadRequested) {
			AdParser adParser = new AdParser();
			adParser.downloadXml(mContext, httpClient);
			if (adParser.mAdvertisement.size() > 0) {
				mReloadRequested = false;
				adParser.mAdvertisement.trimToSize();
				// Sorting by priority, then weight, is what lets queryBanner stop at the first
				// lower-priority ad.
				Collections.sort(adParser.mAdvertisement);
				// Statistics are matched by ad name after every reload, so show counts and ETags
				// carry over for ads that keep the same id; no impression is counted in between.
				synchronized (this) {
					mAdvertisement = adParser.mAdvertisement;
					LoadStatistics();
				}
			} else {
				mDownloadService.schedule(this, 60, TimeUnit.SECONDS);
				return;				
			}
		}
		// Statistics are saved only when at least one banner was freshly downloaded, since only
		// then can an ETag change.
		boolean StatChanged = false;
		for (AdInfo ad:mAdvertisement)
			StatChanged |= ad.downloadBanner(mContext, httpClient); 
		if (StatChanged)
			SaveStatistics();
		mDownloadService.schedule(this, 5*60, TimeUnit.SECONDS);
	}



	/**
	 * A list of beacon URL patterns reported when an ad or action is shown or used; it starts with
	 * room for one pattern.
	 */
	private abstract static class Beacons extends ArrayList<String> {
		
		Beacons() {
			super(1); 
		}
		
		/**
		 * Queues one Informer that requests every pattern; the list is read when the task runs,
		 * not when it is queued.
		 */
		void Signal(ExecutorService hostService, HttpClient httpClient, int idChannel, int Duration) {
			hostService.submit(new Informer(httpClient, idChannel, Duration));
		}

		private class Informer implements Runnable {

			private final HttpClient	mHttpClient;
			private final String		mChannelId;
			private final String		mDuration;
			
			Informer(HttpClient httpClient, int id, int t) {
				mHttpClient = httpClient;
				mChannelId = Integer.toString(id);
				mDuration = Integer.toString(t);
			}

			/**
			 * Each pattern has its placeholders replaced, so a pattern ending
			 * "c=__CHANNEL__&t=__DURATION__" with channel 7 and duration 30 requests "c=7&t=30". A
			 * failing request is printed, and the remaining patterns are still sent.
			 */
			public void run() {
				for (String pattern:Beacons.this) {
					try {
						HttpGet request = new HttpGet(pattern
								.replace(KEY_CHANNEL, mChannelId)
								.replace(KEY_DURATION, mDuration));
						mHttpClient.execute(request).getEntity().consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * One clickable action of an ad. mUrl is its target and mType its type code narrowed to a
	 * byte; the inherited list holds that action's own beacons.
	 */
	private static class Action extends Beacons {
		final String	mUrl;
		final byte		mType;
		boolean			mDefault;
		
		Action (String url, int type) {
			mUrl = url;
			mType = (byte)type; 
		}
	}

	/**
	 * One ad parsed from the list, with its own beacons as list items; compareTo orders ads by
	 * priority, then weight, both descending.
	 */
	private static class AdInfo extends Beacons implements Comparable<AdInfo> {
		final ArrayList<Action>	mActions = new ArrayList<Action>(1);
		final String			mName;
		String					mBannerUrl;
		int[]					mAllowedChannels; 	// null -- allow all channels 
		int[]					mDisallowedChannels; // null -- allow all channels 
		int						mPriority;
		int						mWeight;			// 0 -- don't use
		long					mtValidFrom;		// 0 -- no limits
		long					mtValidTo;			// 0 -- no limits
		int						mShowLimit;			// 0 -- unlimited
		int						mtShowMin;			// 0 -- accept default
		int						mCtShow;
		boolean					mCachable;
		/**
		 * Not saved with the statistics, so every reload starts with false and each cachable
		 * banner is checked once more.
		 */
		boolean					mCached;
		String					mBannerETag;

		AdInfo(String name) {
			mName = name; 
		}

		/**
		 * Rejects an ad that reached its show limit, lies outside its validity window, or is
		 * excluded by channel. Both channel arrays must be sorted ascending for binarySearch to
		 * give correct answers.
		 */
		private boolean isSuitable(long time, int idChannel) {
			if (mShowLimit != 0 && mCtShow >= mShowLimit)
				return false;
			if (mtValidTo != 0 && time > mtValidTo)
				return false;
			if (mtValidFrom != 0 && time < mtValidFrom)
				return false;
			if (mDisallowedChannels != null && Arrays.binarySearch(mDisallowedChannels, idChannel) >= 0)
				return false;
			if (mAllowedChannels != null && Arrays.binarySearch(mAllowedChannels, idChannel) < 0)
				return false;
			return true;
			}

		/**
		 * Returns the cached file's path, downloading the banner first when the file is absent;
		 * returns null when neither works.
		 */
		private String getBannerFilePath(Context ctx) {
			File bannerFile = getBannerFile(ctx);
			if (bannerFile.exists() || downloadBannerFile(bannerFile, FileDownloadUtil.getHttpClient()))
				return bannerFile.getPath();
			return null;
		}
		/**
		 * Returns null if FileUtil.makeCacheFile throws.
		 */
		private File getBannerFile(Context ctx) {
			File file = null;
			try {
				file = FileUtil.makeCacheFile(ctx, mBannerUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return file;
		}
		private boolean downloadBanner(Context ctx, HttpClient client) {
			return downloadBannerFile(getBannerFile(ctx), client);
		}
		private boolean downloadBannerFile(File bannerFile, HttpClient client) {
			final HttpGet request = new HttpGet(mBannerUrl);
			// A cachable banner already confirmed in this list's lifetime is not requested again.
			// Otherwise an existing file is revalidated by passing its modification time and the
			// stored ETag to FileDownloadUtil for the request. A missing file resets the cached
			// flag and ETag, so the request is unconditional.
			if (bannerFile.exists()) {
				if (!mCachable || !mCached) {
					FileDownloadUtil.SetRequestModified(DateUtils.formatDate(new Date(bannerFile.lastModified())), request);
			        FileDownloadUtil.SetRequestTag(mBannerETag, request);
				} else
					return false;
			} else {
				mCached = false;
				mBannerETag = null;
			}
			boolean result = false;
			try {
				HttpResponse response = client.execute(request);
				// Status 200 writes the body to the file, stamps the file with the server's
				// Last-Modified time (0 when absent), stores the new ETag and returns true. It
				// then falls through to mark the banner cached, as 304 does without writing. Any
				// other status or an exception returns false and leaves mCached unchanged.
				switch (response.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					HttpEntity entity = response.getEntity();
					OutputStream out = new FileOutputStream(bannerFile);
					try {
						entity.writeTo(out);
					} finally {
						out.close();
					}
					String strModified = FileDownloadUtil.GetLastModified(response);
					bannerFile.setLastModified(strModified == null ? 0 : DateUtils.parseDate(strModified).getTime());
					mBannerETag = FileDownloadUtil.GetTag(response);
					entity.consumeContent();
					result = true;
					// fall through!!!
				case HttpStatus.SC_NOT_MODIFIED:
					mCached = true;
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	
		/**
		 * Priority 5 against priority 3 gives 3 - 5 = -2, so the priority 5 ad sorts first; equal
		 * priorities fall back to weight in the same way.
		 */
		public int compareTo(AdInfo other) {
			int dPriority = other.mPriority - mPriority; 
			return dPriority != 0 ? dPriority : (other.mWeight - mWeight);
		}
	}
	/**
	 * SAX handler that turns the ad list XML into AdInfo objects. Start handlers are looked up by
	 * element local name, and each returns a text handler or null; text is buffered only while a
	 * text handler is active.
	 */
	private static class AdParser extends DefaultHandler {

		private interface XMLElementStart {
			XMLElementText startElement(Attributes attr);
		}
		private interface XMLElementText {
			void characters(String text);
		}
		private interface XMLElementEnd {
			void endElement();
		}
		
		/**
		 * Element whose whole body is text: starting it makes the element its own text handler.
		 */
		private abstract class XMLElement implements XMLElementStart, XMLElementText {
			public XMLElementText startElement(Attributes attr) {
				return this;
			}
		}
	
		/**
		 * Gathers the character chunks of the current text element, which SAX may deliver in
		 * several pieces.
		 */
		private final StringBuilder						mElementText = new StringBuilder(250);
		private final ArrayList<AdInfo>					mAdvertisement = new ArrayList<AdInfo>();
		private AdInfo									mCurrentAd;
		/**
		 * Target for beacon elements: the current ad, or the latest action kept for it, so a
		 * beacon after an action belongs to that action.
		 */
		private Beacons									mCurrentBeacons;
		
	    private final String ATTR_ID, ATTR_CACHING, ATTR_START, ATTR_END;
		private final String ATTR_MAX, ATTR_LEVEL, ATTR_WEIGHT, ATTR_DISPLAY_TIME, ATTR_DEFAULT, ATTR_DEFAULT_BROWSER, ATTR_TARGET;
		private final String VAL_TRUE;
		
		private final HashMap<String, XMLElementStart>	mXMLStartParser;
		private final HashMap<String, XMLElementEnd>	mXMLEndParser;
		private XMLElementText							mXMLTextParser;
		
		/**
		 * Posts a form with device details and, when present, the registration email, gender and
		 * birthday to the ad URL. Only a 200 response is parsed, gunzipped when Content-Encoding
		 * says gzip. Parse errors are printed; ads completed before an error stay in
		 * mAdvertisement, so run may still use a partial list.
		 */
		void downloadXml(Context ctx, HttpClient client) {
			InputStream inputStream = null;
			try {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(5);
				params.add(new BasicNameValuePair("did", TvApplication.getUniqueDeviceId()));
				params.add(new BasicNameValuePair("device", TvApplication.getDevice()));
				params.add(new BasicNameValuePair("language", TvApplication.getLanguage()));
				params.add(new BasicNameValuePair("platform", TvApplication.getPlatform()));
				params.add(new BasicNameValuePair("sf", TvApplication.getStorefront()));
                if (RegistrationPreferencesActivity.isEmailValid(ctx))
                    params.add(new BasicNameValuePair("email", RegistrationPreferencesActivity.getEmail(ctx)));
                if (RegistrationPreferencesActivity.isGenderValid(ctx))
                    params.add(new BasicNameValuePair("gender", RegistrationPreferencesActivity.getGender(ctx)));
                int birthday = RegistrationPreferencesActivity.getBirthday(ctx);
                if (birthday > 0)
                    params.add(new BasicNameValuePair("birthday", Integer.toString(birthday)));
				
				final HttpEntity RequestEntity = new UrlEncodedFormEntity(params);
				final HttpPost Request = new HttpPost(TvApplication.getAdvUrl());
				Request.setHeader(RequestEntity.getContentType());
			    Request.setEntity(RequestEntity);
			    Request.setHeader("Accept-Encoding", "compress, gzip"); // HTTP/1.1
			    HttpResponse response = client.execute(Request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					HttpEntity ent = response.getEntity();
					inputStream = ent.getContent();
					if (contentEncoding != null) {
				    	if (contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				    		inputStream = new GZIPInputStream(inputStream);
				    	} 
					}
					Xml.parse(inputStream, Xml.Encoding.UTF_8, this);
					ent.consumeContent();
				}
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOHelper.closeSilent(inputStream);
			}
		}

		AdParser() {
			
			ATTR_ID = "id";
			ATTR_CACHING = "caching";
			ATTR_START = "start";
			ATTR_END = "end";
			ATTR_MAX = "max";
			ATTR_LEVEL = "level";
			ATTR_WEIGHT = "weight";
			ATTR_DISPLAY_TIME = "min_display_time";
			ATTR_DEFAULT = "default";
			ATTR_DEFAULT_BROWSER = "default_browser";
			ATTR_TARGET = "target";
			VAL_TRUE = "true";

			// The valid handler uses this one Time instance to turn RFC 3339 timestamps into epoch
			// milliseconds.
			final Time TimeParser = new Time();
			// Maps XML type names to action codes; EXT_LINK has no name here and comes only from a
			// LINK whose default_browser attribute is true.
			final HashMap<String, Integer> ActionTypes = new HashMap<String, Integer>(4);
			ActionTypes.put("LINK", Integer.valueOf(ACTION_TYPE_LINK));
			ActionTypes.put("EMAIL", Integer.valueOf(ACTION_TYPE_EMAIL));
			ActionTypes.put("CALL", Integer.valueOf(ACTION_TYPE_CALL));
			ActionTypes.put("SWITCH_CHANNEL", Integer.valueOf(ACTION_TYPE_SWITCH));

			mXMLStartParser = new HashMap<String, XMLElementStart>(6);
			// An ad without an id attribute creates nothing. A new ad also becomes the beacon
			// target, and a caching value of "true", in any letter case, makes its banner
			// cachable.
			mXMLStartParser.put("ad", new XMLElementStart() {
				public XMLElementText startElement(Attributes attr) {
					String AttrValue = attr.getValue(ATTR_ID);
					if (AttrValue != null) {
						mCurrentAd = new AdInfo(AttrValue);
						mCurrentBeacons = mCurrentAd;
						AttrValue = attr.getValue(ATTR_CACHING);
						if (AttrValue != null && AttrValue.equalsIgnoreCase(VAL_TRUE))
							mCurrentAd.mCachable = true;
					}
					return null;
				}
			});
			mXMLStartParser.put("valid", new XMLElementStart() {
				public XMLElementText startElement(Attributes attr) {
					String AttrValue = attr.getValue(ATTR_START);
					if (AttrValue != null) {
						TimeParser.parse3339(AttrValue);
						mCurrentAd.mtValidFrom = TimeParser.toMillis(true);
					}
					AttrValue = attr.getValue(ATTR_END);
					if (AttrValue != null) {
						TimeParser.parse3339(AttrValue);
						mCurrentAd.mtValidTo = TimeParser.toMillis(true);
					}
					// max sets the show limit that isSuitable compares with the persisted show
					// count.
					AttrValue = attr.getValue(ATTR_MAX);
					if (AttrValue != null)
						mCurrentAd.mShowLimit = Integer.parseInt(AttrValue);
					return null;
				}
			});
			mXMLStartParser.put("priority", new XMLElementStart() {
				public XMLElementText startElement(Attributes attr) {
					String AttrValue = attr.getValue(ATTR_LEVEL);
					if (AttrValue != null)
						mCurrentAd.mPriority = Integer.parseInt(AttrValue);
					AttrValue = attr.getValue(ATTR_WEIGHT);
					if (AttrValue != null)
						mCurrentAd.mWeight = Integer.parseInt(AttrValue);
					return null;
				}
			});
			// min_display_time sets mtShowMin, and the trimmed element text becomes the banner
			// URL.
			mXMLStartParser.put("url", new XMLElement() {
				public XMLElementText startElement(Attributes attr) {
					String AttrValue = attr.getValue(ATTR_DISPLAY_TIME);
					if (AttrValue != null)
						mCurrentAd.mtShowMin = Integer.parseInt(AttrValue);
					return this;
				}
				public void characters(String text) {
					mCurrentAd.mBannerUrl = text;
				}
			});
			// An action needs a known type and a target, or it is dropped. A kept action becomes
			// the beacon target until the next ad or action.
			mXMLStartParser.put("action", new XMLElementStart() {
				public XMLElementText startElement(Attributes attr) {
					String AttrValue = attr.getValue(KEY_TYPE);
					if (AttrValue != null) {
						Integer type = ActionTypes.get(AttrValue);
						if (type != null) {
							AttrValue = attr.getValue(ATTR_TARGET);
							if (AttrValue != null) {
							    if (type.intValue() == ACTION_TYPE_LINK) {
							        String defBrowser = attr.getValue(ATTR_DEFAULT_BROWSER);
							        if (defBrowser != null && defBrowser.equalsIgnoreCase(VAL_TRUE)) {
							            type = ACTION_TYPE_EXT_LINK;
							        }
							    }
								Action action = new Action(AttrValue, type.intValue());
								AttrValue = attr.getValue(ATTR_DEFAULT);
								if (AttrValue != null && AttrValue.equalsIgnoreCase(VAL_TRUE))
									action.mDefault = true;
								mCurrentAd.mActions.add(action);
								mCurrentBeacons = action;
							}
						}
					}
					return null;
				}
			});
			mXMLStartParser.put("beacon", new XMLElement() {
				public void characters(String text) {
					mCurrentBeacons.add(text);
				}
			});

			// Only the ad element has end work: a named ad is trimmed and appended to the result
			// list.
			mXMLEndParser = new HashMap<String, XMLElementEnd>(1);
			mXMLEndParser.put("ad", new XMLElementEnd() {
				public void endElement() {
					if (mCurrentAd != null && !TextUtils.isEmpty(mCurrentAd.mName)) {
						mCurrentAd.trimToSize();
						mCurrentAd.mActions.trimToSize();
						mAdvertisement.add(mCurrentAd);
					}
				}
			});
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Unknown elements clear the text handler, so their text is ignored.
			XMLElementStart StartHandler = mXMLStartParser.get(localName);
			mXMLTextParser = StartHandler == null ? null : StartHandler.startElement(attributes);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (mXMLTextParser != null)
				mElementText.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Text is passed on once per element, trimmed. An element holding only whitespace
			// passes an empty string, while one with no characters passes nothing.
			if (mXMLTextParser != null) {
				if (mElementText.length() > 0) {
					mXMLTextParser.characters(mElementText.toString().trim());
					mElementText.setLength(0);
				}
				mXMLTextParser = null;
			}
			XMLElementEnd EndHandler = mXMLEndParser.get(localName);
			if (EndHandler != null)
				EndHandler.endElement();
		}
	}


	/**
	 * Reads the parcel written by SaveStatistics: a signature, an int array of show counts and a
	 * string array of name and ETag pairs. Pair k sits at string index 2k and its count at index
	 * k, so a match at string index 4 reads count 2. Ads not in the file keep a count of 0 and no
	 * ETag; a read error is printed and leaves the remaining ads as they are.
	 */
	private void LoadStatistics() {
		File StatisticsFile = FileUtil.makeFile(mContext, STAT_FILE_NAME);
		Parcel stat = ParcelUtil.Load(StatisticsFile, 4096);
		try {
			if (stat.readInt() == STAT_FILE_SIGN) {
				int[] parcelCtShow = stat.createIntArray();
				String[] parcelStr = stat.createStringArray();				
				int ctParcelStr = parcelStr.length;
				for(AdInfo ad:mAdvertisement) {
					for (int i = 0; i < ctParcelStr;) {
						if (ad.mName.equals(parcelStr[i])) {
							ad.mBannerETag = parcelStr[i+1];
							ad.mCtShow = parcelCtShow[i>>1];
							break;
						}
						i+=2;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		stat.recycle();
	}

	/**
	 * Writes every ad's name, ETag and show count in the layout LoadStatistics expects. It is
	 * synchronized on the provider, the same lock that signalAction and run take around their
	 * statistics work.
	 */
	private synchronized void SaveStatistics() {
		int i;
		int j;
		int ctAd = mAdvertisement.size();
		String[] adStr = new String[ctAd << 1];
		int[] ctShow = new int[ctAd];
		for (i = j = 0; i < ctAd; i += 1) {
			AdInfo ad = mAdvertisement.get(i);
			adStr[j++] = ad.mName;
			adStr[j++] = ad.mBannerETag;
			ctShow[i] = ad.mCtShow;
		}
		Parcel stat = Parcel.obtain();
		stat.writeInt(STAT_FILE_SIGN);
		stat.writeIntArray(ctShow);
		stat.writeStringArray(adStr);
		ParcelUtil.Save(stat, FileUtil.makeFile(mContext, STAT_FILE_NAME));
		stat.recycle();
	}
}
