/*
 * Checks two XML parsers on inline documents. IndexParser reads a sync manifest into a revision
 * and an ordered list of SyncItem entries. SettingsParser returns the text of an update entry that
 * fits this app and is newer than the given build.
 */
package com.torbedor.tv.parsers;

import com.torbedor.tv.sync.SyncItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules of the sync index and of the settings' update check. */
@RunWith(HostRunner.class)
public class ParsersTest {

	static InputStream xml(String text) {
		// Wraps the text as a UTF-8 stream for the parsers.
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void indexGivesRevisionAddsAndRemovesInOrder() throws Exception {
		List<SyncItem> items = new ArrayList<SyncItem>();
		// Tag names match without regard to case. The unknown "other" tag is skipped, and the
		// items keep their order in the document.
		String revision = new IndexParser().parse(xml("<Manifest revision='7'><ADD id='a.xml' file='f1'/><other id='x'/>"
				+ "<remove id='http://host/b.png' file='ignored'/><add id='c' file='f2'/></Manifest>"), items);
		assertEquals("7", revision);
		assertEquals(3, items.size());
		assertEquals(SyncItem.TYPE_ADD, items.get(0).getType());
		assertEquals("a.xml", items.get(0).getId());
		assertEquals("f1", items.get(0).getFile());
		assertEquals(SyncItem.TYPE_REMOVE, items.get(1).getType());
		assertEquals("http://host/b.png", items.get(1).getId());
		// A remove item has no file, even when the tag carries one.
		assertNull(items.get(1).getFile());
		assertEquals("c", items.get(2).getId());

		// With a root other than Manifest, there is no revision.
		assertNull(new IndexParser().parse(xml("<index><add id='a' file='f'/></index>"), new ArrayList<SyncItem>()));
	}

	/** The app is android / tv3gtv_by / by; the check is against build 100. */
	static String update(String settings) throws Exception {
		// Passes build 100 and an empty set.
		return new SettingsParser().parse(xml("<settings>" + settings + "</settings>"), 100, new HashSet<Integer>());
	}

	@Test
	public void updateNeedsThisPlatformPidAndFrontAndANewerBuild() throws Exception {
		// Platform and front match without regard to case, and the surrounding spaces of the text
		// are trimmed.
		assertEquals("u", update("<version_for platform='ANDROID' pid='tv3gtv_by' front='BY' build='101'> u </version_for>"));
		// An equal build does not count as newer.
		assertNull(update("<version_for platform='android' pid='tv3gtv_by' front='by' build='100'>u</version_for>"));
		assertNull(update("<version_for platform='winmobile' pid='tv3gtv_by' front='by' build='101'>u</version_for>"));
		assertNull(update("<version_for platform='android' pid='other' front='by' build='101'>u</version_for>"));
		assertNull(update("<version_for platform='android' pid='tv3gtv_by' front='ru' build='101'>u</version_for>"));
		// A missing front, or a build that is not a number, gives no update.
		assertNull(update("<version_for platform='android' pid='tv3gtv_by' build='101'>u</version_for>"));
		assertNull(update("<version_for platform='android' pid='tv3gtv_by' front='by' build='x'>u</version_for>"));
		// The winmobile entry is skipped. "second" is both later in the document and a higher
		// build than "first".
		assertEquals("second", update("<version_for platform='android' pid='tv3gtv_by' front='by' build='101'>first</version_for>"
				+ "<version_for platform='winmobile' pid='tv3gtv_by' front='by' build='900'>other</version_for>"
				+ "<version_for platform='android' pid='tv3gtv_by' front='by' build='102'>second</version_for>"));
	}
}
