/*
 * Static accessors over the app's default SharedPreferences for sync state: the last stored
 * revision, a first-sync flag and a cast URL template. Every setter writes with commit, so the
 * value is persisted synchronously before it returns.
 */
package com.torbedor.tv.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SyncUtil {

	public static final String NO_REVISION = "NoRevision";

	private static final String SETTINGS = "settings";
	private static final String REVISION = "sync_revision";
	private static final String FIRST_SYNC = "first_sync";
    private static final String CAST_URLS_TEMPLATE = "cast_urls_template";

	public static String getRevision(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A device that has never stored a revision reports NO_REVISION.
		return preferences.getString(REVISION, NO_REVISION);
	}

	public static boolean isFirstSync(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// True until setFirstSync stores false.
		return preferences.getBoolean(FIRST_SYNC, true);
	}
	
	public static void setFirstSync(Context context, boolean value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(FIRST_SYNC, value);
		editor.commit();
	}

	public static void setRevision(Context context, String revision) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(REVISION, revision);
		editor.commit();
	}

    public static String getCastUrlsTemplate(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty string when no template has been stored.
        return preferences.getString(CAST_URLS_TEMPLATE, "");
    }

    public static void setCastUrlsTemplate(Context context, String template) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CAST_URLS_TEMPLATE, template);
        editor.commit();
    }

}
