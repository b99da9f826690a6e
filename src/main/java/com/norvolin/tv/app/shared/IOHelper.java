/*
 * Closes streams while swallowing their errors, and reads a raw resource into text; readFile uses
 * closeSilent to release its reader on every path.
 */
package com.norvolin.tv.app.shared;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class IOHelper {
	public static void closeSilent(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static CharSequence readFile(Context context, int resourceId) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resourceId)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) {
				// readLine drops line terminators, so each line, the last one included, gets a
				// single '\n' back.
				buffer.append(line).append('\n');
			}
			return buffer;
		} catch (IOException e) {
			// A read failure returns an empty string rather than the partial text.
			return "";
		} finally {
			closeSilent(in);
		}
	}


}
