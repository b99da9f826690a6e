/*
 * Stores a Parcel's marshalled bytes in a file, either plain (Save and Load) or raw-deflated (Pack
 * and Unpack), and rebuilds a Parcel from them. A Parcel with no data deletes the file instead of
 * writing it. The file-based loaders always return a newly obtained Parcel, left empty when the
 * file is absent or reading fails, and they print errors rather than throw them. Both loaders pass
 * the bytes to the stream Load, which reads to the end of the stream and unmarshals everything in
 * one step.
 */
package com.torbedor.tv.utils;

import android.os.Parcel;

import com.norvolin.tv.app.shared.IOHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ParcelUtil {
	private static final int ZIP_BUFFER = 4096;

	static public void Save(Parcel obj, File file) {
		if(obj.dataSize() > 0) {
			FileOutputStream out = null;
			try {
				out=new FileOutputStream(file);
				out.write(obj.marshall());
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
			finally {
				IOHelper.closeSilent(out);
			}
		}
		else {
			// Deleting instead of writing an empty file means a later Load or Unpack returns an
			// empty Parcel, not stale data.
			file.delete();
		}
	}
	
	/**
	 * The cbChunk argument sizes the read buffer, as described at the stream Load.
	 */
	static public Parcel Load(File file, final int cbChunk) {
		Parcel ret;
		ret = Parcel.obtain();

		if (file!=null && file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				Load(ret, in, cbChunk);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				IOHelper.closeSilent(in);
			}
		}
		return ret;
	}

	static public void Pack(Parcel obj, File file) {
		if(obj.dataSize() > 0) {
			FileOutputStream out = null;
			DeflaterOutputStream outZIP = null;
			Deflater def = null;
			try {
				out = new FileOutputStream(file);
				// The second argument selects raw deflate with no zlib header or checksum;
				// Unpack's Inflater(true) must match or inflation fails.
				def = new Deflater(Deflater.BEST_COMPRESSION, true);
				outZIP = new DeflaterOutputStream(out, def, ZIP_BUFFER);
				final byte[] dataZIP = obj.marshall(); 
				outZIP.write(dataZIP, 0, dataZIP.length); 
				// finish writes out the remaining compressed data before the streams are closed.
				outZIP.finish(); 
			}
			catch (Throwable e) { 
				e.printStackTrace(); 
			}
			finally { 
				IOHelper.closeSilent(outZIP);
				IOHelper.closeSilent(out);
				// A stream closes only a deflater of its own making.
				if (def != null)
					def.end();
			}
		}
		else {
			file.delete();
		}
	}
	
	static public Parcel Unpack(File file, int cbChunk) {
		Parcel ret;
		ret = Parcel.obtain();
		// A missing file gives an empty Parcel without opening any stream.
		if(!file.exists()) return ret;
		FileInputStream in = null;
		InflaterInputStream inZIP = null;
		final Inflater inflater = new Inflater(true);
		try {
			in = new FileInputStream(file);
			inZIP = new InflaterInputStream(in, inflater, ZIP_BUFFER);
			Load(ret, inZIP, cbChunk);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			IOHelper.closeSilent(inZIP);
			IOHelper.closeSilent(in);
			inflater.end();
		}
		return ret;
	}
	
	/**
	 * The buffer starts at twice cbChunk and grows by cbChunk whenever it fills, so cbChunk must
	 * be positive. Example: cbChunk 1024 starts at 2048 bytes, then grows to 3072 and 4096 as data
	 * arrives. Rewinding to position 0 lets the caller read from the first value.
	 */
	static public void Load(Parcel obj, InputStream in, final int cbChunk) throws IOException {
		byte[] data = new byte[cbChunk << 1];
		for (int cbTotal = 0;;) {
			int cbData = in.read(data, cbTotal, data.length - cbTotal);
			if(cbData < 0) {
				obj.unmarshall(data, 0, cbTotal);
				obj.setDataPosition(0);
				break;
			}
			cbTotal += cbData;
			if(cbTotal >= data.length) {
				byte temp[] = new byte[data.length + cbChunk];
				System.arraycopy(data, 0, temp, 0, cbTotal);
				data = temp;
			}
		}
	}
	
}
