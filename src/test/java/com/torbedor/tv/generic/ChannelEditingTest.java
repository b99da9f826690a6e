/*
 * Checks channel editing in ChannelProvider on a cursor over all channels: switching a channel on
 * or off, moving a channel, enabling or disabling every channel, resetting and committing. A
 * second cursor, limited to enabled channels, shows only what has been committed. The tests also
 * check Sync2 state notifications on TvProvider2.SYNC_URI and the rows that ChannelListAdapter
 * builds for editing. setUp enables and commits every channel, so each test starts from the
 * bundled order with all channels on. The test helpers turn a cursor into a signed id list, and
 * they wait for loading or for an idle sync.
 */
package com.torbedor.tv.generic;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.tv.ChannelListAdapter;

import com.norvolin.tv.tv3gtv_by.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class ChannelEditingTest {
	private Activity activity;
	/**
	 * The cursor over all channels that the tests edit. Each change to it is checked through
	 * ids().
	 */
	private Cursor all;
	/**
	 * Channel ids after setUp, all positive because every channel was enabled and committed.
	 */
	private List<Integer> order;

	/** Waits for the channels of the bundled package, which the application loads in the background. */
	static Cursor loaded(Activity activity, boolean selectedOnly) throws InterruptedException {
		Cursor cursor = ChannelProvider.managedQuery(activity, selectedOnly);
		for (long end = System.currentTimeMillis() + 10000; cursor.getCount() == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			cursor.requery();
		}
		return cursor;
	}

	/** Channel ids in cursor order, negative for a disabled channel. */
	static List<Integer> ids(Cursor cursor) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; cursor.moveToPosition(i); i++) {
			int id = ChannelProvider.getChannelId(cursor);
			ids.add(ChannelProvider.isChannelEnabled(cursor) ? id : -id);
		}
		return ids;
	}

	@BeforeClass
	public static void startService() {
		// Started once for the class, and left running for all of its tests.
		BackendStandIn.start();
	}

	/** Waits until the states heard so far end with IDLE. */
	static void awaitIdle(List<Integer> states) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			synchronized (states) {
				if (!states.isEmpty() && states.get(states.size() - 1) == Sync2.State.IDLE)
					return;
			}
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	static List<Integer> observeSyncState(final Context context) {
		final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
		// notifyForDescendants is false, so only changes to SYNC_URI itself are heard. On each
		// change the current state is queried and appended, so the list records states in the
		// order they are heard.
		context.getContentResolver().registerContentObserver(TvProvider2.SYNC_URI, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				states.add(Sync2.State.query(context));
			}
		});
		return states;
	}

	@Before
	public void setUp() throws InterruptedException {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		all = loaded(activity, false);
		// Commit brings the enabled-only cursor into line with the edited one, so the two agree
		// before any test begins.
		ChannelProvider.EnableAllChannels(all);
		ChannelProvider.Commit(all);
		order = ids(all);
		// At least four channels are needed, because the tests use positions up to 3.
		assertTrue(order.size() >= 4);
	}

	@Test
	public void editsReachTheEnabledListOnlyOnCommit() throws InterruptedException {
		int last = order.get(order.size() - 1);
		// Take order [a, b, c, d]. Switching position 1 disables b, and moving d to 0 gives [d, a,
		// -b, c], which is the list built below.
		ChannelProvider.SwitchChannel(all, 1);
		ChannelProvider.MoveChannel(all, last, 0);

		List<Integer> edited = new ArrayList<Integer>(order.subList(0, order.size() - 1));
		edited.set(1, -edited.get(1));
		edited.add(0, last);
		assertEquals(edited, ids(all));
		// Before the commit, the enabled list still shows the old order with b included.
		assertEquals(order, ids(loaded(activity, true)));

		ChannelProvider.Commit(all);
		// After the commit, the disabled b, now at index 2, drops out of the enabled list.
		edited.remove(2);
		assertEquals(edited, ids(loaded(activity, true)));
	}

	@Test
	public void resetDropsEditsAndEnableDisableAllCoverEveryChannel() {
		// Disable all, a double switch, enable all and a move are all undone by ResetChanges, back
		// to the committed order.
		ChannelProvider.DisableAllChannels(all);
		for (int id : ids(all))
			assertTrue(id < 0);
		ChannelProvider.SwitchChannel(all, 2);
		ChannelProvider.SwitchChannel(all, 2);
		ChannelProvider.EnableAllChannels(all);
		ChannelProvider.MoveChannel(all, order.get(0), 3);
		ChannelProvider.ResetChanges(all);
		assertEquals(order, ids(all));
	}

	@Test
	public void moveIgnoresOutOfRangeSamePlaceAndUnknownChannel() {
		// Index size and index -1 are out of range, the channel at index 2 is moved to index 2,
		// and 999999 is no channel. None of these changes the list.
		ChannelProvider.MoveChannel(all, order.get(0), order.size());
		ChannelProvider.MoveChannel(all, order.get(0), -1);
		ChannelProvider.MoveChannel(all, order.get(2), 2);
		ChannelProvider.MoveChannel(all, 999999, 0);
		assertEquals(order, ids(all));

		// Moving the first channel to the last index shifts every other channel up by one.
		ChannelProvider.MoveChannel(all, order.get(0), order.size() - 1);
		List<Integer> moved = new ArrayList<Integer>(order.subList(1, order.size()));
		moved.add(order.get(0));
		assertEquals(moved, ids(all));
	}

	@Test
	public void committedOrderSurvivesARestart() throws InterruptedException {
		List<Integer> states = observeSyncState(activity);
		AppRun.acceptEula();
		// Waits for the sync after the EULA, so the list reloaded below already holds the synced
		// channels.
		awaitIdle(states);
		order = ids(loaded(activity, false));
		int last = order.get(order.size() - 1);
		ChannelProvider.MoveChannel(all, last, 0);
		ChannelProvider.SwitchChannel(all, 1);
		ChannelProvider.Commit(all);
		List<Integer> committed = ids(loaded(activity, true));

		// A fresh TvProvider2 followed by Sync2.proceed acts as a restart. The committed order
		// must be read back unchanged.
		Robolectric.setupContentProvider(TvProvider2.class, activity.getPackageName());
		Sync2.proceed(activity);
		assertEquals(committed, ids(loaded(activity, true)));
		assertEquals(last, (int) committed.get(0));
	}

	@Test
	public void syncStateIsHeardAtEachChangeAndAFailedFirstSyncIsAnError() throws InterruptedException {
		List<Integer> states = observeSyncState(activity);
		// Before the EULA is accepted, the state is PRESYNC.
		assertEquals(Sync2.State.PRESYNC, Sync2.State.query(activity));
		// Stopping the backend makes the first sync fail. The finally block restarts it, because
		// the later steps depend on it.
		BackendStandIn.stop();
		try {
			AppRun.acceptEula();
			// Stops waiting after 10 seconds without failing. The exact check of the sequence
			// follows.
			for (long end = System.currentTimeMillis() + 10000; !states.contains(Sync2.State.IO_ERROR) && System.currentTimeMillis() < end;)
				Thread.sleep(50);
		} finally {
			BackendStandIn.start();
		}
		// The synchronized list is copied into a plain list before comparing, so only
		// AUTHORIZATION then IO_ERROR may have been heard.
		assertEquals(List.of(Sync2.State.AUTHORIZATION, Sync2.State.IO_ERROR), new ArrayList<Integer>(states));

		states.clear();
		// Sync2.proceed retries the sync. Once the backend is reachable, the full sequence runs
		// through to IDLE.
		Sync2.proceed(activity);
		awaitIdle(states);
		assertEquals(List.of(Sync2.State.AUTHORIZATION, Sync2.State.PRESYNC, Sync2.State.SYNC, Sync2.State.IDLE), new ArrayList<Integer>(states));
	}

	@Test
	public void editingListShowsEveryChannelWithNameDescriptionLanguageAndState() {
		// Disables the first channel, so the checkbox of row 0 is unchecked and row 1 stays
		// checked.
		ChannelProvider.SwitchChannel(all, 0);
		// The adapter lists disabled channels too, so its count equals every channel in order.
		ChannelListAdapter adapter = new ChannelListAdapter(activity, TvApplication.getLogoCache(), R.layout.channel_item_with_description, true);
		assertEquals(order.size(), adapter.getCount());
		View row = adapter.getView(0, null, new FrameLayout(activity));
		all.moveToPosition(0);
		assertEquals(ChannelProvider.getChannelName(all), ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals(ChannelProvider.getChannelDesc(all), ((TextView) row.findViewById(R.id.description)).getText().toString());
		// The row shows the language in upper case.
		assertEquals(ChannelProvider.getChannelLang(all).toUpperCase(), ((TextView) row.findViewById(R.id.language)).getText().toString());
		assertFalse(((CheckBox) row.findViewById(R.id.enabled)).isChecked());
		assertTrue(((CheckBox) adapter.getView(1, null, new FrameLayout(activity)).findViewById(R.id.enabled)).isChecked());
	}
}
