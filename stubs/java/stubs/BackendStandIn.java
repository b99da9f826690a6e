/*
 * Stand-in: the TV service the app talks to, a plain HTTP server on localhost:PORT serving the
 * data files in stubs/data/www (authorization, settings, logos, previews, feeds, ads). /sync
 * answers with a sync package zipped on each request from stubs/data/sync, to which it adds
 * today's programme guide, written from the cast template there for today's date. Hits on
 * /stats and /beacon need no file. Every request is logged to stdout and kept for tests.
 * The server and the log live in System properties, so every Robolectric sandbox shares them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendStandIn {

	public static final int PORT = 18931;

	private static final String SERVER_KEY = "stubs.BackendStandIn.server";
	private static final String LOG_KEY = "stubs.BackendStandIn.log";
	private static final File WWW = new File("stubs/data/www");
	private static final File SYNC = new File("stubs/data/sync");
	private static final String CAST_TEMPLATE = "casts_template.xml";
	private static final String BASE_URL = "http://localhost:" + PORT + "/";
	private static final Pattern CAST_URLS = Pattern.compile("<cast_urls_template>\\s*(.*?)\\s*</cast_urls_template>");
	private static final Pattern TIME_OF_DAY = Pattern.compile("\"(\\d\\d):(\\d\\d)\"");
	private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	public static void start() {
		Properties shared = System.getProperties();
		synchronized (shared) {
			if (shared.get(SERVER_KEY) != null) {
				return;
			}
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 50);
				server.createContext("/", BackendStandIn::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "backend-stand-in");
					t.setDaemon(true);
					return t;
				}));
				server.start();
				shared.put(SERVER_KEY, server);
			} catch (BindException e) {
				System.out.println("[backend] port " + PORT + " is taken: another stand-in serves it");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Stops the server (a test of the app's error paths), until the next start(). */
	public static void stop() {
		Properties shared = System.getProperties();
		synchronized (shared) {
			Object server = shared.remove(SERVER_KEY);
			if (server instanceof HttpServer) {
				((HttpServer) server).stop(0);
			}
		}
	}

	public static List<String> requests() {
		List<String> log = log();
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	public static void clearRequests() {
		log().clear();
	}

	public static void main(String[] a) {
		start();
		System.out.println("Backend stand-in serving " + WWW.getAbsolutePath() + " on " + BASE_URL);
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			// stop
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String> log() {
		System.getProperties().putIfAbsent(LOG_KEY, Collections.synchronizedList(new ArrayList<String>()));
		return (List<String>) System.getProperties().get(LOG_KEY);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String entry = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
			log().add(entry);
			System.out.println("[backend] " + entry);

			File file = new File(WWW, path);
			if (path.equals("/sync")) {
				send(ex, 200, syncPackage());
			} else if (!path.contains("..") && file.isFile()) {
				byte[] data = Files.readAllBytes(file.toPath());
				String etag = "\"" + Integer.toHexString(Arrays.hashCode(data)) + "\"";
				long modified = file.lastModified() / 1000 * 1000;
				ex.getResponseHeaders().set("ETag", etag);
				ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
						.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneId.of("GMT"))));
				String inm = ex.getRequestHeaders().getFirst("If-None-Match");
				String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
				boolean fresh = inm != null ? inm.equals(etag) : ims != null && !isOlder(ims, modified);
				send(ex, fresh ? 304 : 200, fresh ? null : data);
			} else if (path.startsWith("/stats") || path.startsWith("/beacon")) {
				send(ex, 200, new byte[0]);
			} else {
				send(ex, 404, new byte[0]);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			send(ex, 500, new byte[0]);
		}
	}

	private static boolean isOlder(String ifModifiedSince, long modified) {
		try {
			return ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() < modified;
		} catch (Exception e) {
			return true;
		}
	}

	private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
		data = ex.getRequestMethod().equals("HEAD") ? null : data;
		ex.sendResponseHeaders(code, data == null || data.length == 0 ? -1 : data.length);
		if (data != null && data.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}
		ex.close();
	}

	/**
	 * Zips the files of stubs/data/sync. The cast template becomes today's guide: each "HH:MM"
	 * time becomes today's date at that time (RFC 3339), and index.xml gains an add entry for it
	 * under the id that the lineup's cast_urls_template gives for today.
	 */
	private static byte[] syncPackage() throws IOException {
		LocalDate today = LocalDate.now();
		String castsId = null;
		for (File f : SYNC.listFiles()) {
			Matcher m = CAST_URLS.matcher(f.getName().endsWith(".xml") ? read(f) : "");
			if (m.find()) {
				castsId = new URL(new URL(BASE_URL), m.group(1)).toString().replace("$YEAR", Integer.toString(today.getYear()))
						.replace("$MONTH", Integer.toString(today.getMonthValue())).replace("$DAY", Integer.toString(today.getDayOfMonth()));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File f : SYNC.listFiles()) {
				byte[] data = Files.readAllBytes(f.toPath());
				if (f.getName().equals(CAST_TEMPLATE)) {
					StringBuffer casts = new StringBuffer();
					Matcher m = TIME_OF_DAY.matcher(read(f));
					while (m.find()) {
						ZonedDateTime t = today.atStartOfDay(ZoneId.systemDefault())
								.plusMinutes(Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2)));
						m.appendReplacement(casts, "\"" + RFC3339.format(t) + "\"");
					}
					data = m.appendTail(casts).toString().getBytes(StandardCharsets.UTF_8);
				} else if (f.getName().equals("index.xml") && castsId != null) {
					data = read(f).replace("</manifest>", "\t<add id=\"" + castsId + "\" file=\"" + CAST_TEMPLATE + "\"/>\n</manifest>")
							.getBytes(StandardCharsets.UTF_8);
				}
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(data);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
