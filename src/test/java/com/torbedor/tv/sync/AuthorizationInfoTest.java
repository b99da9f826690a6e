/*
 * Tests how AuthorizationInfo reads the service's languages. One test downloads the authorization
 * from the local HTTP server that BackendStandIn starts, then checks the languages and the query
 * the request carried. The other test feeds documents straight to the parser through languages()
 * and checks the trimming, lower-casing and splitting.
 */
package com.torbedor.tv.sync;

import android.util.Xml;

import com.torbedor.tv.generic.TvApplication;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.BackendStandIn;
import stubs.HostRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The authorization yields the languages the service gives, lower case, split at commas. */
@RunWith(HostRunner.class)
public class AuthorizationInfoTest {

	/**
	 * Parses an in-memory document with AuthorizationInfo as the SAX content handler, so parsing
	 * is checked without any request. The bytes are UTF-8 to match the encoding passed to
	 * Xml.parse.
	 */
	static String[] languages(String document) throws Exception {
		AuthorizationInfo info = new AuthorizationInfo();
		Xml.parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)), Xml.Encoding.UTF_8, info);
		return info.getLanguages();
	}

	@Test
	public void downloadAsksWithThisDeviceAndGivesTheLanguages() throws Exception {
		BackendStandIn.start();
		// The request log is kept in System properties and shared by every test, so it is emptied
		// here to hold only this download's requests.
		BackendStandIn.clearRequests();
		AuthorizationInfo info = new AuthorizationInfo();
		info.download();
		assertArrayEquals(new String[] { "ru", "uk", "en", "be" }, info.getLanguages());
		String request = "";
		// Keeps the last logged line that starts with GET /auth. If none came, request stays
		// empty, and both assertions fail showing it.
		for (String r : BackendStandIn.requests())
			request = r.startsWith("GET /auth") ? r : request;
		assertTrue(request, request.startsWith("GET /auth?did=" + TvApplication.getUniqueDeviceId() + "&model="));
		assertTrue(request, request.endsWith("&locale=" + TvApplication.getLanguage() + "&sf=by"));
	}

	@Test
	public void languagesAreLowerCaseAndSplitAtCommasWithTheirSpaces() throws Exception {
		assertEquals(Arrays.asList("ru", "en", "be"),
				Arrays.asList(languages("<auth><status>OK</status><languages> RU ,En,  be </languages></auth>")));
		// An empty languages element gives one empty string rather than an empty array. A document
		// with no languages element leaves getLanguages() null.
		assertArrayEquals(new String[] { "" }, languages("<auth><languages/></auth>"));
		assertNull(languages("<auth><status>OK</status></auth>"));
	}
}
