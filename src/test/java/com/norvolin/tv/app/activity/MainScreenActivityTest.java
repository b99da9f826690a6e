/*
 * Drives the launcher screen against a backend started once for the class. Each test calls start
 * to build and resume the activity and wait for laid-out channels. Most then call select to put a
 * channel id under the gallery's selection, click, and read the next started intent; opened checks
 * that the intent targets the fullscreen player and decodes its stream. The controller, activity
 * and gallery fields are set by each start and read by the helpers and the after-hook, so start
 * must run first.
 */
package com.norvolin.tv.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.tv.database.VideoStream;
import com.torbedor.tv.generic.ChannelProvider;
import com.torbedor.tv.generic.TvApplication;
import com.torbedor.tv.generic.VodProvider;
import com.torbedor.tv.utils.ChannelsController;
import com.norvolin.tv.app.RegistrationPreferencesActivity;
import com.norvolin.tv.tv3gtv_by.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class MainScreenActivityTest {
	private ActivityController<MainScreenActivity> controller;
	private MainScreenActivity activity;
	private ChannelsController.ChannelGallery gallery;

	@BeforeClass
	public static void startService() {
		BackendStandIn.start();
	}

	/** Stops the preview refresh, which would go on hitting the stand-in in the tests after. */
	@After
	public void leave() {
		controller.pause();
	}

	/** Polls until the condition holds, letting the main thread run meanwhile. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Gives the condition 20 seconds. It is tested before any wait, so a condition that
		// already holds returns at once without running the looper.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean();) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// The real sleep lets background threads progress, and idling the main looper for the
			// same span runs the results and delayed tasks they posted. Without the idle, a
			// condition set on the main thread would never turn true.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Starts the launcher as Android does; the EULA screen it opens is left unanswered. */
	private Intent start() throws InterruptedException {
		controller = Robolectric.buildActivity(MainScreenActivity.class).setup();
		activity = controller.get();
		gallery = (ChannelsController.ChannelGallery) activity.findViewById(R.id.channels);
		// Needs both a non-empty adapter and laid-out child views, because tests read children and
		// the selected view.
		waitFor("channels", () -> gallery.getCount() > 0 && gallery.getChildCount() > 0);
		// Returns the first activity the launcher started, which on a fresh start is the EULA
		// screen.
		return shadowOf(activity).getNextStartedActivity();
	}

	private int select(int channelId) throws InterruptedException {
		int position = 0;
		// Scans from position 0 until the cursor row has the wanted id, so the id must be in the
		// list.
		while (ChannelProvider.getChannelId((Cursor) gallery.getItemAtPosition(position)) != channelId)
			position++;
		gallery.setSelection(position);
		final int selected = position;
		// The tests click the selected view, so this waits until the gallery reports both the
		// position and a selected view.
		waitFor("selection", () -> gallery.getSelectedItemPosition() == selected && gallery.getSelectedView() != null);
		return position;
	}

	private VideoStream opened() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Fails unless the activity opened next is the fullscreen player. The stream is then
		// decoded from that same intent.
		assertEquals(FullscreenActivity.class.getName(), intent.getComponent().getClassName());
		return VideoStream.getVideoStream(intent);
	}

	@Test
	public void showsChannelsWithTheirLogos() throws Exception {
		assertEquals(EulaActivity.class.getName(), start().getComponent().getClassName());
		// Passes only once every laid-out channel row shows a logo drawable.
		waitFor("logos", () -> {
			for (int i = 0; i < gallery.getChildCount(); i++)
				if (((ImageView) gallery.getChildAt(i).findViewById(R.id.logo)).getDrawable() == null)
					return false;
			return true;
		});
	}

	@Test
	public void selectingLiveChannelShowsItsPreviewAndClickingOpensIt() throws Exception {
		start();
		int position = select(101);
		ImageView preview = (ImageView) activity.findViewById(R.id.preview);
		waitFor("preview", () -> preview.getDrawable() != null);
		// BackendStandIn must have logged the request for channel 101's preview image.
		assertTrue(BackendStandIn.requests().contains("GET /previews/101.png?"));

		gallery.performItemClick(gallery.getSelectedView(), position, 101);
		VideoStream stream = opened();
		assertEquals(101, stream.ChannelId);
		// A live channel opens with a Duration of 0.
		assertEquals(0, stream.Duration);
	}

	@Test
	public void vodChannelShowsItsClipsAndClickingOneOpensIt() throws Exception {
		start();
		select(105);
		Gallery clips = (Gallery) activity.findViewById(R.id.vod_clip_list);
		assertEquals(View.VISIBLE, clips.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.preview).getVisibility());
		waitFor("clips", () -> clips.getCount() > 0);

		// Clicks the first clip by position. Its expected guid is read back from the cursor at
		// that same position.
		clips.performItemClick(null, 0, 0);
		VideoStream stream = opened();
		assertEquals(105, stream.ChannelId);
		assertEquals(VodProvider.getClipGuid((Cursor) clips.getItemAtPosition(0)), stream.Guid);
	}

	@Test
	public void channelOfAnotherPackageShowsTheNoteAndDoesNotOpen() throws Exception {
		start();
		int position = select(106);
		TextView note = (TextView) activity.findViewById(R.id.channel_disabled_text);
		assertEquals(View.VISIBLE, note.getVisibility());
		assertEquals(activity.getString(R.string.channel_disabled), note.getText().toString());

		// Clicking the disabled channel must start no activity at all.
		gallery.performItemClick(gallery.getSelectedView(), position, 106);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** A SIM of another operator than the one the build is bound to: the channel does not open, dialog 5 says why. */
	@Test
	public void notAllowedOperatorGetsTheMessageInsteadOfTheChannel() throws Exception {
		start();
		int position = select(101);
		// The static flag is cleared after the channel is selected, so only the click sees the
		// operator as not allowed.
		ReflectionHelpers.setStaticField(TvApplication.class, "operatorAllowed", false);
		gallery.performItemClick(gallery.getSelectedView(), position, 101);
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.unsupported_operator_title), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.unsupported_operator_message), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void galleryComesBackAtTheLastPosition() throws Exception {
		start();
		int position = select(103);
		// Tearing the activity fully down and then building a new one checks that the selected
		// position is kept across instances.
		controller.pause().stop().destroy();

		start();
		assertEquals(position, gallery.getSelectedItemPosition());
	}

	@Test
	public void offersTheUpdateTheSyncFinds() throws Exception {
		Intent eula = start();
		// The update dialog is awaited only after the EULA is accepted in an EulaActivity built
		// from the intent the launcher started.
		Robolectric.buildActivity(EulaActivity.class, eula).setup().get().findViewById(R.id.eula_accept).performClick();
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.update_available), shadowOf(dialog).getTitle().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the positive button's handling finishes and its view intent is
		// recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent update = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("http://localhost:18931/download/tv3g.apk", update.getDataString());
	}

	@Test
	public void menuOpensAboutAndRegistrationSettings() throws Exception {
		start();
		// A RoboMenu stands in for the options menu, so the menu callbacks can be called directly.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));

		activity.onOptionsItemSelected(menu.findItem(R.id.about));
		// Choosing About must leave a dialog showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		activity.onOptionsItemSelected(menu.findItem(R.id.registration_settings));
		assertEquals(RegistrationPreferencesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
