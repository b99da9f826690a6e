/*
 * Robolectric tests of three UI helpers on a plain activity. They check the about dialog's version
 * line and that its negative button opens the legal text. They check the progress dialog's cancel
 * message and its non-cancelable mode. They check CalendarHelper.createEvent, which either shows a
 * toast that the calendar is unsupported or starts an edit intent that carries the event's fields.
 */
package com.norvolin.tv.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.norvolin.tv.app.pim.CalendarData;
import com.norvolin.tv.app.pim.CalendarHelper;
import com.norvolin.tv.app.shared.SpbAboutDialog;
import com.norvolin.tv.tv3gtv_by.R;
import com.torbedor.tv.ui.ParseProgressDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class PublicHelpersTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aboutDialogShowsVersionAndOpensLegalText() {
		AlertDialog about = (AlertDialog) SpbAboutDialog.makeDialog(activity);
		about.show();
		TextView build = about.findViewById(R.id.build);
		// Exact match, so any change to the version line's wording or to the build's version
		// values fails here.
		assertEquals("Version 1.0 (build 100)", build.getText().toString());

		about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idles the main looper so any work posted by the click has run before the latest alert
		// dialog is read.
		ShadowLooper.idleMainLooper();
		String legal = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(legal.contains("Apache License Version 2.0:\n"));
		assertTrue(legal.contains("TERMS AND CONDITIONS FOR USE, REPRODUCTION, AND DISTRIBUTION"));
		assertTrue(legal.contains("NOTICE for The Android Open Source Project:\nThis product includes software"));
	}

	@Test
	public void progressDialogCancelsWithItsCodeOnlyWhenAllowed() {
		final List<Integer> received = new ArrayList<Integer>();
		// Runs on the main looper and records each message's what code, so the assertion sees
		// exactly which codes the dialog sent.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(msg.what);
			}
		};
		Dialog cancelable = ParseProgressDialog.makeDialog(activity, "Sync", "Please wait", handler, 7);
		cancelable.show();
		cancelable.cancel();
		ShadowLooper.idleMainLooper();
		// One cancel produces exactly one message, carrying the code 7 given to makeDialog.
		assertEquals(List.of(7), received);

		// NO_CANCEL as the code yields a dialog the user cannot cancel.
		Dialog fixed = ParseProgressDialog.makeDialog(activity, "Sync", "Please wait", handler, ParseProgressDialog.NO_CANCEL);
		fixed.show();
		assertFalse(shadowOf(fixed).isCancelable());
	}

	@Test
	public void calendarEventOpensEditorOrSaysUnsupported() {
		CalendarData event = new CalendarData("News", "Evening news", "Channel 1", new Date(1000000L), new Date(2800000L));
		CalendarHelper.createEvent(event, activity);
		ShadowLooper.idleMainLooper();
		// No activity resolves the edit intent yet, so only the toast appears and no activity is
		// started.
		assertEquals("Sorry, calendar is not supported on your device", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		Intent editor = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");
		ResolveInfo calendar = new ResolveInfo();
		calendar.activityInfo = new ActivityInfo();
		calendar.activityInfo.packageName = "calendar";
		calendar.activityInfo.name = "calendar.Editor";
		// Registers a resolvable calendar editor for the event-item edit intent, so the second
		// createEvent call starts it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(editor, calendar);
		CalendarHelper.createEvent(event, activity);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, started.getAction());
		assertEquals("News", started.getStringExtra("title"));
		assertEquals("Evening news", started.getStringExtra("description"));
		assertEquals("Channel 1", started.getStringExtra("eventLocation"));
		// Times travel as epoch milliseconds: new Date(1000000L) arrives as 1000000 and the end as
		// 2800000.
		assertEquals(1000000L, started.getLongExtra("beginTime", 0));
		assertEquals(2800000L, started.getLongExtra("endTime", 0));
	}
}
