package com.norvolin.tv.app;

import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.norvolin.tv.app.activity.MainScreenActivity;
import com.norvolin.tv.tv3gtv_by.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import stubs.HostRunner;

import stubs.BackendStandIn;

import static com.norvolin.tv.app.activity.MainScreenActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(HostRunner.class)
public class RegistrationPreferencesActivityTest {

	@SuppressWarnings("deprecation")
	private static RegistrationPreferencesActivity enter(String email, String gender, String birthday) {
		// Sets the values through the screen's own preference widgets, which persist them in the
		// default shared preferences that the static getters and the ad request read.
		RegistrationPreferencesActivity screen = Robolectric.buildActivity(RegistrationPreferencesActivity.class).setup().get();
		((EditTextPreference) screen.findPreference(screen.getString(R.string.preferences_email))).setText(email);
		((ListPreference) screen.findPreference(screen.getString(R.string.preferences_gender))).setValue(gender);
		((EditTextPreference) screen.findPreference(screen.getString(R.string.preferences_birthday))).setText(birthday);
		return screen;
	}

	@Test
	public void savedRegistrationReachesTheAdRequest() throws Exception {
		BackendStandIn.start();
		enter("viewer@example.com", "f", "1985");
		// Drops requests made so far, so only those sent after the main screen starts are
		// searched.
		BackendStandIn.clearRequests();
		ActivityController<MainScreenActivity> main = Robolectric.buildActivity(MainScreenActivity.class).setup();
		// The ad request is sent in the background, so the check polls for a POST to /ads. The
		// request must carry the URL-encoded email, with @ as %40, along with the gender and the
		// birth year.
		waitFor("ad request", () -> {
			for (String request : BackendStandIn.requests())
				if (request.startsWith("POST /ads ") && request.contains("email=viewer%40example.com")
						&& request.contains("gender=f") && request.contains("birthday=1985"))
					return true;
			return false;
		});
		main.pause();
	}

	@Test
	public void incompleteEntriesDoNotCount() {
		// The email "viewer@" fails the address pattern. isGenderValid is false only when the
		// stored gender equals the default value, so this relies on "none" being that default. An
		// empty birth year trims to "", which parseInt rejects, so getBirthday returns 0.
		RegistrationPreferencesActivity screen = enter("viewer@", "none", "");
		assertFalse(RegistrationPreferencesActivity.isEmailValid(screen));
		assertFalse(RegistrationPreferencesActivity.isGenderValid(screen));
		assertEquals(0, RegistrationPreferencesActivity.getBirthday(screen));
	}
}
