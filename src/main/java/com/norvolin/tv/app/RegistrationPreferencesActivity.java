package com.norvolin.tv.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.norvolin.tv.tv3gtv_by.R;

/**
 * The user's registration: e-mail, gender and birth year, kept in the default shared preferences
 * and sent with the ad requests and the statistics.
 */
public class RegistrationPreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.tv_registration_preferences);
	}

	public static String getEmail(Context context) {
		return getString(context, R.string.preferences_email, "");
	}

	/**
	 * With no e-mail saved the empty default never matches the pattern, so a missing entry counts
	 * as invalid.
	 */
	public static boolean isEmailValid(Context context) {
		return Patterns.EMAIL_ADDRESS.matcher(getEmail(context)).matches();
	}

	public static String getGender(Context context) {
		return getString(context, R.string.preferences_gender, context.getString(R.string.preferences_gender_values_default));
	}

	/**
	 * The default value means no gender was chosen.
	 */
	public static boolean isGenderValid(Context context) {
		return !getGender(context).equals(context.getString(R.string.preferences_gender_values_default));
	}

	/**
	 * Returns the birth year, or 0 when none (or no number) was entered.
	 */
	public static int getBirthday(Context context) {
		try {
			// A missing entry reads as "0". Spaces around the number are trimmed. An empty or
			// non-numeric entry throws, and that gives 0 below.
			return Integer.parseInt(getString(context, R.string.preferences_birthday, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The keys are string resources, so the preference screen's XML and these getters use one and
	 * the same key.
	 */
	private static String getString(Context context, int keyId, String defValue) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(context.getString(keyId), defValue);
	}
}
