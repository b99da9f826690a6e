/*
 * Reports whether any decoder on the device declares the H.264 MIME type, video/avc. It walks
 * every codec in the full codec list, skips encoders and compares each supported type
 * case-insensitively.
 */
package com.torbedor.tv.utils;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

public class FormatSupportUtil {
	/**
	 * True when one of the device's decoders takes H.264 video.
	 */
	public static boolean checkH264Support(Context context) {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
			// Only decoding is being checked, so encoders that list AVC do not count.
			if (info.isEncoder())
				continue;
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC))
					return true;
			}
		}
		return false;
	}
}
