/*
 * Checks the per-channel cast list adapter. Two adapters are built under the 12-hour and 24-hour
 * settings and load the sport channel's casts from just past today's noon. They stay empty until
 * the EULA is accepted, then render time text, time column width and title for each row.
 */
package com.torbedor.tv;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.tv.generic.AppRun;
import com.norvolin.tv.tv3gtv_by.R;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;

import static org.junit.Assert.assertEquals;

/** The programme list of a channel. */
@RunWith(HostRunner.class)
public class CastListAdapter2Test {

	/**
	 * Renders a fresh row with no view to recycle. It returns the time text, time column width and
	 * content text as one string, so a row compares to a list in a single assert.
	 */
	private static String row(CastListAdapter2 adapter, int position, Activity activity) {
		View row = adapter.getView(position, null, new FrameLayout(activity));
		TextView time = (TextView) row.findViewById(R.id.time);
		// Some locale data puts a narrow no-break space before AM/PM. It is turned into a plain
		// space so "3:00 PM" matches.
		return Arrays.asList(time.getText().toString().replace('\u202f', ' '), time.getLayoutParams().width,
				((TextView) row.findViewById(R.id.content)).getText()).toString();
	}

	/** A channel's casts from a time, with the time column as wide as the 12/24-hour setting asks. */
	@Test
	public void listsCastsFromATimeWithTheTimeColumnOfTheHourSetting() throws InterruptedException {
		AppRun.start();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The hour setting is changed before each constructor, so each adapter is built under its
		// own setting.
		Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
		final CastListAdapter2 amPm = new CastListAdapter2(activity, R.layout.cast_item);
		Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
		final CastListAdapter2 h24 = new CastListAdapter2(activity, R.layout.cast_item);
		// Local midnight today plus 12 hours. Loading from noon + 1 ms asks for casts from just
		// after noon.
		long noon = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).plusHours(12).toInstant().toEpochMilli();
		amPm.LoadCasts(activity, AppRun.SPORT, noon + 1);
		h24.LoadCasts(activity, AppRun.SPORT, noon + 1);
		// Nothing loads before the EULA is accepted.
		assertEquals(0, h24.getCount());

		AppRun.acceptEula();
		AppRun.await("guide", () -> h24.getCount() == 4 && amPm.getCount() == 4);
		int w24 = (int) activity.getResources().getDimension(R.dimen.cast_time_width_24);
		int wAmPm = (int) activity.getResources().getDimension(R.dimen.cast_time_width_am_pm);
		// In 24-hour form, row 1 is the 15:00 Hockey cast with the 24-hour column width, and row 3
		// is the 21:00 cast.
		assertEquals(Arrays.asList("15:00", w24, "Hockey").toString(), row(h24, 1, activity));
		assertEquals(Arrays.asList("21:00", w24, "Sport tonight").toString(), row(h24, 3, activity));
		// Set back to 12 before the am/pm row is rendered, since the last write left the setting
		// at 24.
		Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
		assertEquals(Arrays.asList("3:00 PM", wAmPm, "Hockey").toString(), row(amPm, 1, activity));
	}
}
