/*
 * Reads and writes three values in the app's default shared preferences: the last gallery
 * position, the last channel id and the low-quality flag. Each getter falls back to a default when
 * the key was never saved, and each setter writes one key and commits it.
 */
package com.torbedor.tv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtil {
	private final static String GALLERY_LAST_POSITION = "GALLERY_LAST_POSITION";
	private final static String LAST_CHANNEL_ID = "LAST_CHANNEL_ID";
	private final static String LOW_QUALITY = "LOW_QUALITY";

	public static int getPosition(final Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// -1 means no position has been saved yet.
		int position = settings.getInt(GALLERY_LAST_POSITION, -1);
		return position;
	}

	public static void setPosition(final Context context, int position) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt(GALLERY_LAST_POSITION, position);
		// commit writes synchronously, so the value is stored before this method returns.
		editor.commit();
	}
	
	public static long getId(final Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// -1 means no channel has been saved yet.
		long id = settings.getLong(LAST_CHANNEL_ID, -1);
		return id;
	}
	
	public static void setId(final Context context, long id) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong(LAST_CHANNEL_ID, id);
		editor.commit();
	}
	
	public static boolean getLowQuality(final Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to false, normal quality, until the user sets it.
		boolean lowQuality = settings.getBoolean(LOW_QUALITY, false);
		return lowQuality;
	}
	
	public static void setLowQuality(final Context context, boolean lowQuality) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(LOW_QUALITY, lowQuality);
		editor.commit();
	}
}
