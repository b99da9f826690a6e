/*
 * Formats guide lines with a bold time and resolves relative links against the application's base
 * URL.
 */
package com.torbedor.tv.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;

import com.torbedor.tv.generic.TvApplication;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {
    static private SimpleDateFormat format = new SimpleDateFormat("HH:mm");
	private static final String TAG = "StringUtils";

    /**
     * Example: 18:05 and "News" give "18:05: News\n" with the first five characters bold. The time
     * uses the device's default time zone.
     */
    static public Spannable makeLine(Date date, String name) {
        final String strDate=format.format(date);
        final Spannable ret = new SpannableString(strDate + ": " + name + "\n");
        ret.setSpan(new StyleSpan(Typeface.DEFAULT_BOLD.getStyle()), 0, strDate.length(), 0);
        return ret;
    }
    
    /**
     * A null input returns null, and http or rtsp URLs, matched case-sensitively, are returned
     * unchanged. Anything else is resolved against TvApplication.getBaseUrl(); if that fails the
     * original string is logged and returned.
     */
    public static String convertUrl(final String original) {
        String ret = original;
        if(original==null) return null;
        if (original.startsWith("http://")
                || original.startsWith("rtsp://")) {
        } else {
            try {
                ret = new URL(TvApplication.getBaseUrl(), original).toString();
            } catch (MalformedURLException e) {
                Log.d(TAG, "convert url"+ original + "failed:" + e);
            }
        }
        return ret;
    }

}
