package com.norvolin.tv.app.activity;

import android.widget.TextView;

import com.torbedor.tv.generic.ChannelProvider;
import com.norvolin.tv.tv3gtv_by.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;

import stubs.BackendStandIn;

import static com.norvolin.tv.app.activity.MainScreenActivityTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class EulaActivityTest {
	private EulaActivity eula;

	/** Opens the EULA once the bundled channels are in, when the first sync stops for it. */
	@Before
	public void open() throws Exception {
		BackendStandIn.start();
		EulaActivity activity = Robolectric.buildActivity(EulaActivity.class).setup().get();
		// The channel count is polled because the bundled channels arrive asynchronously.
		waitFor("bundled channels", () -> ChannelProvider.managedQuery(activity, true).getCount() > 0);
		// Clears earlier requests so authorizing sees only what follows the click.
		BackendStandIn.clearRequests();
		eula = activity;
		assertTrue(((TextView) eula.findViewById(R.id.eula_text)).getText().toString().startsWith("END USER LICENSE AGREEMENT"));
	}

	private boolean authorizing() {
		for (String request : BackendStandIn.requests())
			if (request.startsWith("GET /auth"))
				return true;
		return false;
	}

	@Test
	public void acceptingStoresItAndResumesTheSync() throws Exception {
		eula.findViewById(R.id.eula_accept).performClick();
		assertTrue(EulaActivity.isAccepted(eula));
		assertTrue(eula.isFinishing());
		waitFor("authorization", this::authorizing);
	}

	@Test
	public void decliningLeavesItUnacceptedAndTheSyncStopped() throws Exception {
		eula.findViewById(R.id.eula_decline).performClick();
		assertFalse(EulaActivity.isAccepted(eula));
		assertTrue(eula.isFinishing());
		// A fixed real-time wait: the absence of an authorization request can only be judged after
		// the sync has had time to make one.
		Thread.sleep(1000);
		assertFalse(authorizing());
	}
}
