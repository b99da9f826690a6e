package com.torbedor.tv.generic;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;

import static com.torbedor.tv.generic.AppRun.FIRST;
import static com.torbedor.tv.generic.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The programme guide from the sync package's day file. */
@RunWith(HostRunner.class)
public class CastProviderTest {
	private static final long HOUR = 3600000L;
	private Activity activity;
	private long today;

	@Before
	public void setUp() {
		AppRun.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Local midnight in ms. The minute values in from() are counted from it.
		today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** Today's file comes with the sync; a cursor opened before it fills, and tells the cast on air. */
	@Test
	public void dayFileFromTheSyncFillsAnEarlierCursorAndTellsTheCastOnAir() throws InterruptedException {
		// A time on today's date, asked before the day file exists, so the cursor starts empty.
		Cursor c = CastProvider.managedQuery(activity, FIRST, today + 1);
		assertEquals(0, c.getCount());
		final AtomicBoolean changed = new AtomicBoolean();
		// With a null handler, onChange runs on the thread that sends the notification, so the
		// flag is set without the looper.
		c.registerContentObserver(new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed.set(true);
			}
		});
		AppRun.acceptEula();
		await("guide", changed::get);
		c.requery();
		assertEquals(7, c.getCount());
		c.moveToPosition(CastProvider.getCurrentCast(c));
		long now = System.currentTimeMillis();
		assertTrue(CastProvider.getCastBegin(c) <= now && now <= CastProvider.getCastEnd(c));
	}

	/** First cast (title, begin, end), the next one's title, and the count, from a time. */
	private String from(long time) {
		Cursor c = CastProvider.managedQuery(activity, FIRST, time);
		if (c == null || !c.moveToFirst())
			return "none";
		// Begin and end are given as minutes after midnight. The count covers the first returned
		// cast and all after it.
		String first = Arrays.asList(CastProvider.getCast(c), (CastProvider.getCastBegin(c) - today) / 60000,
				(CastProvider.getCastEnd(c) - today) / 60000, c.moveToNext() ? CastProvider.getCast(c) : "-", c.getCount()).toString();
		c.close();
		return first;
	}

	/** The cast lookup by time, from the day's first minute to its last, and on days with no file. */
	@Test
	public void castsFromATimeStartWithTheFirstNotEndedThatDay() throws InterruptedException {
		AppRun.acceptEula();
		await("guide", () -> !"none".equals(from(today)));
		assertEquals("[Night air, 0, 360, Morning show, 7]", from(today));
		// At exactly 6:00 (minute 360) the night cast has not ended, so its end is inclusive. One
		// ms later the morning show comes first.
		assertEquals("[Night air, 0, 360, Morning show, 7]", from(today + 6 * HOUR));
		assertEquals("[Morning show, 360, 540, Documentary, 6]", from(today + 6 * HOUR + 1));
		assertEquals("[Midday news, 720, 900, Afternoon film, 4]", from(today + 12 * HOUR + HOUR / 2));
		// The day's last millisecond still finds the late show, with nothing after it.
		assertEquals("[Late show, 1260, 1440, -, 1]", from(today + 24 * HOUR - 1));
		// Half an hour into tomorrow or before today there is no day file, so no cursor rows.
		assertEquals("none", from(today + 24 * HOUR + HOUR / 2));
		assertEquals("none", from(today - HOUR / 2));
	}
}
