/*
 * Checks the clip gallery on the launcher. The clip adapter is first pointed at a feed for channel
 * 999, which shows the waiting view. Selecting the VOD channel then replaces that feed and lists
 * five clips, and it hides the waiting view. Thumbnails arrive scaled to the VOD logo size, with
 * one request per image URL, while the activity's managed cursors stay open.
 */
package com.torbedor.tv;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvolin.tv.app.activity.MainScreenActivity;
import com.torbedor.tv.generic.AppRun;
import com.torbedor.tv.generic.ChannelProvider;
import com.norvolin.tv.tv3gtv_by.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The clip rows of the main screen. */
@RunWith(HostRunner.class)
public class ClipListAdapterTest {

	/**
	 * Title and duration text of a clip row, joined by a space.
	 */
	private static String row(View row) {
		return ((TextView) row.findViewById(android.R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.vod_duration)).getText();
	}

	private static String logo(View row) {
		Object logo = ((ImageView) row.findViewById(R.id.vod_logo)).getDrawable();
		// Yields "default" when the image holds no bitmap drawable or no bitmap, otherwise the
		// bitmap's width and height as WxH.
		Bitmap b = logo instanceof BitmapDrawable ? ((BitmapDrawable) logo).getBitmap() : null;
		return b == null ? "default" : b.getWidth() + "x" + b.getHeight();
	}

	/** The main screen lists the VOD channel's clips with title, length and thumbnail (once per URL, scaled). */
	@Test
	public void vodChannelListsItsClipsWithThumbnailsFetchedOncePerUrl() throws InterruptedException {
		AppRun.start();
		MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		final Gallery channels = (Gallery) main.findViewById(R.id.channels);
		final Gallery clips = (Gallery) main.findViewById(R.id.vod_clip_list);
		View wait = main.findViewById(R.id.mrss_waiting);
		AppRun.await("channels", () -> channels.getCount() > 0);
		((ClipListAdapter) clips.getAdapter()).SelectChannel(main, 999, "http://localhost:18931/vod/missing.xml", null);
		// Right after the switch, before any feed has loaded, the waiting view is showing.
		assertEquals(View.VISIBLE, wait.getVisibility());

		int position = 0;
		while (ChannelProvider.getChannelId((Cursor) channels.getItemAtPosition(position)) != AppRun.VOD)
			position++;
		channels.setSelection(position);
		// Selecting the VOD channel loads its feed, and the test waits until the adapter holds
		// five clips.
		AppRun.await("clips", () -> clips.getAdapter().getCount() == 5);
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(clips.getVisibility(), wait.getVisibility()));
		// Fresh views are kept because thumbnails load later into these same image views.
		final View first = clips.getAdapter().getView(0, null, clips), fourth = clips.getAdapter().getView(3, null, clips);
		View noThumbnail = clips.getAdapter().getView(4, null, clips);
		assertEquals("Morning news 01:35, Evening news 10:10", row(first) + ", " + row(fourth));
		// Polls until both rows show a real bitmap instead of the placeholder.
		AppRun.await("thumbnails", () -> !logo(first).equals("default") && !logo(fourth).equals("default"));
		// Thumbnails must come out at exactly the VOD logo dimensions, truncated to whole pixels.
		String size = (int) main.getResources().getDimension(R.dimen.logo_vod_width) + "x" + (int) main.getResources().getDimension(R.dimen.logo_vod_height);
		// The fifth clip keeps the placeholder.
		assertEquals(size + " " + size + " default", logo(first) + " " + logo(fourth) + " " + logo(noThumbnail));
		// Only one request for this thumbnail reached the backend, however many rows show it.
		assertEquals(1, AppRun.requests("GET /vod/thumbs/red.png").size());

		// the missing feed's cursor, closed when the VOD feed replaced it, is no longer the activity's to requery and close
		for (Cursor managed : shadowOf(main).getManagedCursors())
			assertFalse(managed.isClosed());
	}
}
