package com.torbedor.tv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdUtils {
	private static final String DEVICE_ID = "device_id";

	/**
	 * The system's id of this device, or, where it has none, a random id made once and kept in the
	 * default shared preferences.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null or empty ANDROID_ID falls back to the id stored here.
		if (TextUtils.isEmpty(id)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			id = preferences.getString(DEVICE_ID, null);
			if (id == null) {
				// 32 hex characters, a random UUID with its four dashes removed.
				id = UUID.randomUUID().toString().replace("-", "");
				// commit writes before returning, so every later call reads this same id.
				preferences.edit().putString(DEVICE_ID, id).commit();
			}
		}
		return id;
	}
}
