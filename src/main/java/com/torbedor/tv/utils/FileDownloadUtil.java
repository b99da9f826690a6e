/*
 * Fetches an HTTP resource with Apache HttpClient and hands back its body, either as a stream or
 * copied into a file. getStream merges the map's query parameters into the url, sends a POST form
 * when post parameters are given and a GET otherwise, and accepts only status 200; downloadFile
 * wraps it and closes the stream. Each call builds its own client through getHttpClient, which
 * takes the user agent and an optional proxy from TvApplication. The header helpers read ETag and
 * Last-Modified from a response and send them back as If-None-Match and If-Modified-Since for
 * conditional requests.
 */
package com.torbedor.tv.utils;

import android.text.TextUtils;

import com.torbedor.tv.generic.TvApplication;
import com.norvolin.tv.app.shared.IOHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FileDownloadUtil {
	private static final String HDR_IF_MODIFIED_SINCE = "If-Modified-Since";
	private static final String HDR_LAST_MODIFIED = "Last-Modified";
	private static final String ETAG = "ETag";

	private static final String IF_NONE_MATCH = "If-None-Match";


	/**
	 * Two minutes in milliseconds: 2 * 60 * 1000 = 120000.
	 */
	private static final int CONNECTION_TIMEOUT = 2 * 60 * 1000;
	private static final int SOCKET_TIMEOUT = 2 * 60 * 1000;

	private static final String ENCODING_UTF_8 = "UTF-8";
	
	/**
	 * The stream is closed in finally even when copying fails; any IOException from the request or
	 * the copy reaches the caller.
	 */
	public static void downloadFile(String url, Map<String,String> getParams, Map<String,String> postParams, File tmp) throws IOException {
		InputStream is = null;
		try {
			is = getStream(url, getParams, postParams);
			FileUtil.copyStreamToFile(is, tmp);
		} finally {
			IOHelper.closeSilent(is);
		}
	}



	/**
	 * A null getParamsMap adds nothing to the query, and a null postParamsMap selects GET. The
	 * caller must close the returned stream.
	 */
	public static InputStream getStream(String url, Map<String, String> getParamsMap, Map<String, String> postParamsMap) throws IOException {
		HttpClient client = getHttpClient();
		try {
			URI originalUri = new URI(url);
			// Query parameters already in the url are kept and the map entries are appended after
			// them, so a key present in both is sent twice. The parsed list may be immutable, so it
			// is copied.
			List<NameValuePair> getParams = new ArrayList<NameValuePair>(URLEncodedUtils.parse(originalUri, ENCODING_UTF_8));
			if (getParamsMap != null) {
				for (Map.Entry<String, String> entry : getParamsMap.entrySet()) {
					getParams.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue()));
				}
			}
			// Example: a url whose query is a=1 with a map holding b=2 yields the query a=1&b=2; a
			// port of -1, meaning none in the url, is left out.
			URI uri = URIUtils.createURI(originalUri.getScheme(), originalUri.getHost(), originalUri.getPort(), originalUri.getPath(), URLEncodedUtils.format(getParams, ENCODING_UTF_8), originalUri.getFragment());

			// POST when post parameters are given, GET otherwise
			HttpResponse response = null;
			// An empty but non-null map still sends a POST, with an empty form body.
			if (postParamsMap != null) {
				List<NameValuePair> postParams = new ArrayList<NameValuePair>(postParamsMap.size());

				for (Map.Entry<String, String> entry : postParamsMap.entrySet()) {
					postParams.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue()));
				}
				HttpPost postRequest = new HttpPost(uri);
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams, ENCODING_UTF_8);
				postRequest.setEntity(entity);
				response = client.execute(postRequest);
			} else {
				HttpGet getRequest = new HttpGet(uri);
				response = client.execute(getRequest);
			}

			StatusLine statusLine = response.getStatusLine();
			if (statusLine == null) {
				throw new IOException("statusLine is null!");
			}
			final int statusCode = statusLine.getStatusCode();
			switch (statusCode) {
			// Only 200 is success: any other code, including 304 after a conditional request or
			// 206, falls to the default branch.
			case HttpStatus.SC_OK:
				final HttpEntity ent = response.getEntity();
				// The stream reads straight from the open connection, so it must stay open until
				// the caller has read and closed it.
				return ent.getContent();

			default:
				// Nothing reads the answer, so the client's connection is released here.
				client.getConnectionManager().shutdown();
				throw new IOException("statusCode is not HTTP_OK:" + statusCode);
			}
		} catch (URISyntaxException e) {
			// Callers see only IOException, with the URISyntaxException attached as its cause.
			IOException ioException = new IOException("getStream failed because of URISyntaxException:");
			ioException.initCause(e);
			throw ioException;
		}

	} 

	/**
	 * Builds a new client on every call, so no connection state is shared between requests; a null
	 * proxy leaves the default direct route.
	 */
	public static HttpClient getHttpClient() {
		HttpClient client = new DefaultHttpClient();
		final HttpParams httpParams = client.getParams();
		final String userAgent= TvApplication.getUserAgent();
		httpParams.setParameter("http.useragent", userAgent); 
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		
		HttpHost proxy = TvApplication.getProxy();
		if (proxy != null) {
			httpParams.setParameter("http.route.default-proxy", proxy);
		}
		return client;
	}

	/**
	 * Adds If-None-Match so the server can answer 304 for an unchanged resource; a null or empty
	 * etag leaves the message untouched, and setHeader replaces any earlier value.
	 */
	public static void SetRequestTag(String etag, HttpMessage message) {
		if (!TextUtils.isEmpty(etag)) {
			message.setHeader(IF_NONE_MATCH, etag);
		}
	}

	/**
	 * Returns the first ETag header, or null when it is absent or empty, in the form SetRequestTag
	 * accepts.
	 */
	public static String GetTag(HttpMessage message) {
		Header hdr = message.getFirstHeader(ETAG);
		if (hdr != null) {
			String etag = hdr.getValue();
			if (etag.length() > 0) {
				return etag;
			}
		}
		return null;
	}

	/**
	 * Same rule as SetRequestTag, for If-Modified-Since.
	 */
	public static void SetRequestModified(String strTime, HttpMessage message) {
		if (!TextUtils.isEmpty(strTime)) {
			message.setHeader(HDR_IF_MODIFIED_SINCE, strTime);
		}
	}

	/**
	 * Returns the first Last-Modified value, or null when absent or empty, ready for
	 * SetRequestModified.
	 */
	public static String GetLastModified(HttpMessage message) {
		Header hdr = message.getFirstHeader(HDR_LAST_MODIFIED);
		if (hdr != null) {
			String strTime = hdr.getValue();
			if (strTime.length() > 0) {
				return strTime;
			}
		}
		return null;
	}
}
