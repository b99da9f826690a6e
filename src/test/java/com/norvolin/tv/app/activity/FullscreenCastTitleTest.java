/*
 * Checks that the fullscreen player's channels panel titles the selected channel with the cast on
 * air now. The test starts the app run and accepts the EULA, then waits for the guide. It opens
 * the first channel to get the fullscreen intent, selects the sport channel in that activity and
 * polls its info text.
 */
package com.norvolin.tv.app.activity;

import android.app.Activity;
import android.database.Cursor;
import android.widget.Gallery;
import android.widget.TextView;

import com.torbedor.tv.database.VideoStream;
import com.torbedor.tv.generic.AppRun;
import com.torbedor.tv.generic.CastProvider;
import com.torbedor.tv.generic.ChannelProvider;
import com.norvolin.tv.tv3gtv_by.R;

import java.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.HostRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class FullscreenCastTitleTest {
	/**
	 * Sport channel casts by three-hour slot: index 0 covers hours 0 to 5, then index (hour - 3) /
	 * 3, so hours 6 to 8 give 1 and hours 21 to 23 give 6.
	 */
	private static final String[] SPORT = {"Replays", "Morning workout", "Tennis", "Football review", "Hockey", "Football live", "Sport tonight"};

	/** The channels panel titles the selected channel with the programme on air. */
	@Test
	public void channelsPanelShowsTheProgrammeOnAir() throws InterruptedException {
		AppRun.start();
		final Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		AppRun.acceptEula();
		AppRun.await("guide", () -> {
			// Polls until the guide query for the sport channel at the current time returns rows,
			// so the title has something to show.
			Cursor c = CastProvider.managedQuery(main, AppRun.SPORT, System.currentTimeMillis());
			return c != null && c.getCount() > 0;
		});
		new VideoStream(AppRun.channel(main, AppRun.FIRST), null).Open(main, false);
		// Builds the fullscreen activity from the intent that opening the stream started from the
		// bare activity.
		final FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		activity.findViewById(R.id.fullscreen_buttons_grid).performClick();
		Gallery gallery = (Gallery) activity.findViewById(R.id.channels);
		int position = 0;
		// Walks the gallery from position 0 until the row's channel id is the sport channel, so
		// that channel must be in the list.
		while (ChannelProvider.getChannelId((Cursor) gallery.getItemAtPosition(position)) != AppRun.SPORT)
			position++;
		gallery.setSelection(position);
		AppRun.await("programme on air", () -> {
			int hour = LocalTime.now().getHour();
			// At 16:00, for instance, (16 - 3) / 3 = 4 picks Hockey. The text is read again on
			// each poll because the title is filled in after the selection.
			return SPORT[hour < 6 ? 0 : (hour - 3) / 3].equals(((TextView) activity.findViewById(R.id.channel_info)).getText().toString());
		});
	}
}
