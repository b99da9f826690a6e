package com.torbedor.tv.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Files of the application, named after any string (a URL included). The name is URL-encoded, so
 * the same name always gives the same file and different names never share one.
 */
public class FileUtil {
	private static final int BUFFER_SIZE = 8192;

	public static File makeFile(Context context, String name) {
		return new File(context.getFilesDir(), encode(name));
	}

	public static File makeCacheFile(Context context, String name) {
		return new File(context.getCacheDir(), encode(name));
	}

	/**
	 * Copies every byte of the stream into the file. The caller closes the stream.
	 */
	public static void copyStreamToFile(InputStream is, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int cbRead;
			// read returns -1 only at the end. A read of 0 bytes writes nothing and loops again.
			while ((cbRead = is.read(buffer)) >= 0) {
				out.write(buffer, 0, cbRead);
			}
		} finally {
			out.close();
		}
	}

	private static String encode(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The Java platform always supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
