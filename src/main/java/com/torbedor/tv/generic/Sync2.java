/*
 * Runs the channel sync as a step-by-step state machine on the executor passed in by the provider.
 * An update on the sync URI calls proceed(), which submits run() unless a run is already pending
 * or the work is finished. The first run loads saved channels or, if none load, applies a presync
 * package bundled in the assets. Then, if the EULA is accepted and a sync URL is set, run()
 * downloads authorization info, fetches and applies the sync zip for the stored revision, reloads
 * casts, saves channels and checks remote settings for an autoupdate URL. Each state change is
 * announced on the sync URI, and clients read it back with State.query.
 */
package com.torbedor.tv.generic;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Log;

import com.torbedor.tv.parsers.IndexParser;
import com.torbedor.tv.parsers.SettingsParser;
import com.torbedor.tv.sync.AuthorizationInfo;
import com.torbedor.tv.sync.SyncItem;
import com.torbedor.tv.sync.SyncUtil;
import com.torbedor.tv.utils.AssetUtil;
import com.torbedor.tv.utils.FileDownloadUtil;
import com.torbedor.tv.utils.FileUtil;
import com.torbedor.tv.utils.TvException;
import com.norvolin.tv.app.activity.EulaActivity;
import com.norvolin.tv.app.shared.IOHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.SAXException;

public class Sync2 implements Runnable {

	/**
	 * Broadcast action sent by doCheckSettings when the settings parser returns a non-empty
	 * autoupdate URL; the URL is carried in AUTOUPDATE_URL_EXTRA.
	 */
	public static final String AUTOUPDATE_RECEIVED = "autoupdate_received";
	public static final String AUTOUPDATE_URL_EXTRA = "AUTOUPDATE_URL_EXTRA";

	private static final String TAG = "Sync";

	/**
	 * Lifecycle of run(): IDLE means saved channels have not been tried yet. RUNNING means the
	 * download stage can still be run or retried. DONE makes proceed() do nothing for the rest of
	 * this object's life.
	 */
	private static final int PHASE_IDLE       = 0;
	private static final int PHASE_RUNNING    = 1;
	private static final int PHASE_DONE       = 2;

	/**
	 * Static entry point: the update reaches TvProvider2.update for SYNC_URI, which calls the
	 * instance proceed(). No values are carried.
	 */
	public static void proceed(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.update(TvProvider2.SYNC_URI, null, null, null);
	}

	Sync2(Context context, ChannelProvider channelProvider, CastProvider castProvider, ExecutorService executor) {
		mContext = context;
		mChannelProvider = channelProvider;
		mCastProvider = castProvider;
		mHostExecutor = executor;
	}

	/**
	 * State codes published on SYNC_URI; IO_ERROR is set only when a first sync fails.
	 */
	public abstract static class State {
        public static final int IO_ERROR      = -1;
		public static final int IDLE       	  =  0;
        public static final int PRESYNC       =  1;
        public static final int AUTHORIZATION =  2;
        public static final int SYNC          =  3;
        /**
         * A null cursor (queryState returns null while idle) and an empty cursor both give IDLE.
         * Example: during presync the single row holds 1, so PRESYNC is returned.
         */
        public static int query(Context context) {
            int result = IDLE;
            Cursor cursor = context.getContentResolver().query(TvProvider2.SYNC_URI, null, null, null, null);
            if (cursor != null) {
            	result = cursor.moveToFirst() ? cursor.getInt(0) : IDLE;
            	cursor.close();
            }
            return result;
        }
	}

	/**
	 * Gives null rather than a cursor while idle; otherwise one row with one "state" column
	 * holding mState.
	 */
	Cursor queryState() {
		MatrixCursor result = mState != State.IDLE ? new MatrixCursor(COLUMN_NAMES) : null;
		if (result != null) {
			result.addRow(new Object[] { mState });
		}
		return result;
	}

	/**
	 * mSyncInProgress stops a second run from being queued while one is pending or running; every
	 * exit path of run() clears it again.
	 */
	void proceed() {
        if (mPhase != PHASE_DONE && !mSyncInProgress) {
            mSyncInProgress = true;
            mHostExecutor.submit(this);
        }
	}

	/**
	 * On the first call the phase moves to RUNNING, and presync fills the channels if none load;
	 * that call then goes straight on to the download stage. Later calls reach the download stage
	 * directly while the phase is RUNNING.
	 */
	@Override public void run() {
        switch (mPhase) {
        case PHASE_IDLE :           // enter the stage
			mPhase = PHASE_RUNNING;
        	// mFirstSync picks which states clients see and decides whether a download failure
        	// becomes IO_ERROR.
        	if (mChannelProvider.LoadChannels()) {
        		// we have some channels!
        		mFirstSync = false;		// no-op
        	} else {
        		// we have to do the presync
        		setState(State.PRESYNC);
        		mFirstSync = true;
        		doPreSync();
        	}
            break;
        // Once DONE, nothing more is done; only the in-progress flag is cleared.
        case PHASE_DONE :
            mSyncInProgress = false;
            System.gc();
            return;
        case PHASE_RUNNING :		// fall through
        	// we have to download the channels
        }

        // Without an accepted EULA the run stops with the phase still RUNNING, so a later
        // proceed() runs the download stage again.
        if (!EulaActivity.isAccepted(mContext)) {
            mSyncInProgress = false;
            System.gc();
            return;
        }

        // When no sync URL is configured the download stage is skipped and the phase goes straight
        // to DONE.
        if (TvApplication.useSyncPackage()) {
        	try {
        		// On a first sync clients see AUTHORIZATION and then PRESYNC while the package
        		// downloads; otherwise they see SYNC throughout.
        		setState(mFirstSync ? State.AUTHORIZATION : State.SYNC);
            	// first of all, get the authorization info
            	AuthorizationInfo info = new AuthorizationInfo();
            	info.download();

            	setState(mFirstSync ? State.PRESYNC : State.SYNC);
            	doUsualSync(info.getLanguages());
            	
            	setState(State.SYNC);
            	mCastProvider.Reload();
        		mChannelProvider.SaveChannels();
        		
        		// doCheckSettings catches its own exceptions, so it cannot turn a finished sync
        		// into an error.
        		doCheckSettings();

            } catch (Throwable th) {
            	Log.d(TAG, "failed: ", th);
            	// A failed first sync reports IO_ERROR and leaves the phase RUNNING, so the next
            	// proceed() retries it. When saved channels were already loaded, the failure is
            	// only logged and the sync counts as done.
            	if (mFirstSync) {
            		setState(State.IO_ERROR);
                    mSyncInProgress = false;
                    System.gc();
                    return;
            	}
            	// otherwise, ignore the error
            }
        }
        mFirstSync = false;
        mPhase = PHASE_DONE;
        setState(State.IDLE);

        mSyncInProgress = false;
        System.gc();
	}

	/**
	 * Copies the asset named after the presync size into a cache file and applies it like a
	 * downloaded package, using the presync channels id and language list. Any failure is only
	 * logged, and the temp file is deleted either way.
	 */
	private synchronized void doPreSync() {
		File tmp = null;
		try {
			String preSyncFilename = TvApplication.getPresyncFilename();
			tmp = FileUtil.makeCacheFile(mContext, preSyncFilename);
			AssetUtil.copyAssetToFile(preSyncFilename, tmp, mContext);

			String revision = doProcessSyncPackage(tmp, TvApplication.getPresyncChannelsUrl(), TvApplication.getPresyncLanguages());
			// getSyncUrl later receives the stored revision, so the next download asks for the
			// package that follows this one.
			SyncUtil.setRevision(mContext, revision);
			SyncUtil.setFirstSync(mContext, false);
		} catch (Exception e) {
			// if it's not ok - doesn't matter
			Log.d(TAG, "presync failed: ", e);
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

	/**
	 * index.xml lists add and remove items and gives the revision that this method returns. Each
	 * added entry is copied to an app file named by its item id, except the entry whose id equals
	 * channelsUrl (ignoring case), which stays open and is parsed after the loop. Each removed
	 * item deletes its file. Items with no file name or no zip entry are logged and skipped.
	 */
	private String doProcessSyncPackage(File file, String channelsUrl, String[] languages) throws IOException, TvException, SAXException {
		ZipFile zip = new ZipFile(file);
		ZipEntry indexZipEntry = zip.getEntry("index.xml");
		if (indexZipEntry == null) {
			throw new TvException("index.xml file from sync.zip does not exist, oldRevision=" + SyncUtil.getRevision(mContext));
		}
		InputStream channels = null;
		IndexParser parser = new IndexParser();
		ArrayList<SyncItem> syncItems = new ArrayList<SyncItem>(500);
		String revision = parser.parse(zip.getInputStream(indexZipEntry), syncItems);
		for (SyncItem item : syncItems) {
			switch (item.getType()) {
			case SyncItem.TYPE_ADD : {
				String filename = item.getFile();
				if (filename == null) {
					Log.w(TAG, "file is null for TYPE_ADD, revision=" + revision);
					continue;
				}
				ZipEntry entry = zip.getEntry(filename);
				if (entry == null) {
					Log.w(TAG, "zipEntry for file '" + filename + "' is null for TYPE_ADD, revision=" + revision);
					continue;
				}

				InputStream is = zip.getInputStream(entry);

				String id = item.getId();
				// When no channels URL is configured channelsUrl is null, equalsIgnoreCase returns
				// false, and the channel list is stored like any other file.
				if (id.equalsIgnoreCase(channelsUrl)) {
					channels = is;
				} else {
					File storeFile = FileUtil.makeFile(mContext, id);
					FileUtil.copyStreamToFile(is, storeFile);
					is.close();
				}
			} break;
			case SyncItem.TYPE_REMOVE : {
				FileUtil.makeFile(mContext, item.getId()).delete();
			} break;
			}
		}

		// The channel stream is parsed only after all other files are written; with a null
		// language list it is closed without being parsed.
		if (channels != null) {
			if (languages != null) {
				mChannelProvider.ParseChannels(channels, languages);
			}
			channels.close();
		}

		zip.close();
		return revision;
	}
		
	/**
	 * Downloads the package for the stored revision into a file and applies it with the regular
	 * channels id and the authorized languages, then stores the new revision. The file is deleted
	 * whether or not this works.
	 */
	private synchronized void doUsualSync(String[] languages) throws IOException {
		String oldRevision = SyncUtil.getRevision(mContext);
		String url = TvApplication.getSyncUrl(oldRevision);

		File tmp = null;
		try {
			tmp = FileUtil.makeFile(mContext, url);
			FileDownloadUtil.downloadFile(url, null, null, tmp);

			String revision = doProcessSyncPackage(tmp, TvApplication.getChannelsUrl(), languages);

			SyncUtil.setRevision(mContext, revision);
		} catch (SAXException | TvException e) {
			// Reaches the caller as an I/O failure, which a first sync reports.
			throw new IOException(e);
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

    /**
     * Streams the settings document and gives SettingsParser the installed build number; a
     * non-empty URL it returns is broadcast as AUTOUPDATE_RECEIVED. Errors are only printed, and
     * the stream is closed in every case.
     */
    private synchronized void doCheckSettings() {
	String url = TvApplication.getSettingsUrl();
    	InputStream in = null;
    	
		try {
			in = FileDownloadUtil.getStream(url, null, null);
		
			HashSet<Integer> excludeList = new HashSet<Integer>();
			SettingsParser parser = new SettingsParser();
			String autoupdateUrl = parser.parse(in, getCurrentBuild(), excludeList);
			
			if (!TextUtils.isEmpty(autoupdateUrl)) {
				Intent intent = new Intent(AUTOUPDATE_RECEIVED);
				intent.putExtra(AUTOUPDATE_URL_EXTRA, autoupdateUrl);
				mContext.sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOHelper.closeSilent(in);
		}
    }

	/**
	 * Falls back to Integer.MAX_VALUE when the package lookup fails.
	 */
	private int getCurrentBuild() {
        int build = Integer.MAX_VALUE;
        try {
        	PackageManager manager = mContext.getPackageManager();
        	PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            build = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return build;
	}

	/**
	 * Observers are notified only on a real change, so repeated setState(SYNC) calls produce a
	 * single notification.
	 */
	private void setState(int newState) {
		if (mState != newState) {
			mState = newState;
			mContext.getContentResolver().notifyChange(TvProvider2.SYNC_URI, null);
		}
	}

    private final Context mContext;
	private final ChannelProvider mChannelProvider;
	private final CastProvider mCastProvider;
	private final ExecutorService mHostExecutor;

	/**
	 * Both start at 0, which is State.IDLE and PHASE_IDLE.
	 */
	private int mState;
	private int mPhase;
	private boolean mFirstSync;
	private boolean mSyncInProgress;

	private static final String[] COLUMN_NAMES = {"state"};
	
}
