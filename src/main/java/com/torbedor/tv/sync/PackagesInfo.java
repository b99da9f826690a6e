/*
 * Holds a fixed table from package names to keys, filled once when the eager singleton is built,
 * with the full package added only in full builds, and answers lookups against a
 * semicolon-separated list of package names.
 */
package com.torbedor.tv.sync;

import android.text.TextUtils;
import android.util.Log;

import com.norvolin.tv.app.BuildProperties;

import java.util.HashMap;
import java.util.Map;

public class PackagesInfo {

	private static final String TV_ANDROID_FREE_ID = "0987-fdsa-mnbv";
	private static final String TV_ANDROID_FREE = "tv_android_free";
	private static final String TV_ANDROID_FULL = "tv_android_full";

	private static PackagesInfo ourInstance = new PackagesInfo();

	private Map<String, String> packages = new HashMap<String, String>();

	private PackagesInfo() {
		packages.clear();
		packages.put(TV_ANDROID_FREE, TV_ANDROID_FREE_ID);
		packages.put("tv2_free", TV_ANDROID_FREE_ID);

        if (BuildProperties.isFull()) {
            packages.put(TV_ANDROID_FULL, TV_ANDROID_FREE_ID);
        }
	}

	public boolean isPackageAllowed(String pkg) {
		Log.w("checking", pkg);
		String key = getKey(pkg);

		return key != null;
	}

	/**
	 * Returns the key of the first listed name found in the table, e.g. "other;tv2_free" gives the
	 * tv2_free key; no match gives null, and a null or empty string falls back to the free
	 * package's key.
	 */
	public String getKey(String pkg) {
		String result = null;
		if (!TextUtils.isEmpty(pkg)) {
			String[] packageNames = pkg.split(";");
			for (String packageName : packageNames) {
				if (packages.containsKey(packageName)) {
					result = packages.get(packageName);
					break;
				}
			}

		} else {
			result = packages.get(TV_ANDROID_FREE);
		}

		return result;
	}

	public static PackagesInfo getInstance() {
		return ourInstance;
	}
}
