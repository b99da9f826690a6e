/*
 * Parses settings XML in one SAX pass with two jobs. It decides whether a newer build is offered
 * for this app's platform, pid and storefront, and if so returns the matching version element's
 * text as the update URL. It also adds each channel element's numeric id to a caller-owned set.
 * parse stores the current build number and that set before parsing, so it must be called instead
 * of driving the callbacks directly.
 */
package com.torbedor.tv.parsers;

import android.util.Log;
import android.util.Xml;

import com.torbedor.tv.generic.TvApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for settings.xml: update check and problematic channels.
 */
public class SettingsParser extends DefaultHandler {

    private static final String VERSION_ELEMENT = "version_for";
    private static final String CHANNEL_ELEMENT = "channel";
    private static final String PLATFORM_ATTR = "platform";
    private static final String PID_ATTR = "pid";
    private static final String ID_ATTR = "id";
    private static final String FRONT_ATTR = "front";
    private static final String BUILD_ATTR = "build";

    
    private final StringBuilder elementText = new StringBuilder();
    private long currentBuildNumber;
    private boolean shouldUpdate = false;
    private String updateUrl = null;
    private Set<Integer> problematicChannels;
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The flag is cleared at the start of every element, so it reflects only the element just
        // opened; the URL is captured only when no other element starts between a matching
        // version_for and its end tag.
        shouldUpdate = false;
        if (localName.equalsIgnoreCase(VERSION_ELEMENT)) {
        	String platform = TvApplication.getPlatform();
            String pid = TvApplication.getPid();
            String storefront = TvApplication.getStorefront();
            // All three attributes must match ignoring case; a missing attribute makes
            // equalsIgnoreCase return false, so that element is skipped.
            if (platform.equalsIgnoreCase(attributes.getValue(PLATFORM_ATTR)) && 
            		pid.equalsIgnoreCase(attributes.getValue(PID_ATTR)) && 
            		storefront.equalsIgnoreCase(attributes.getValue(FRONT_ATTR))) {
        		try {
					int buildNumber = Integer.parseInt(attributes.getValue(BUILD_ATTR));
					// Example: with current build 41, build="42" sets the flag and build="41" does
					// not; a missing or non-numeric build attribute ends in the catch and is only
					// logged.
					if (currentBuildNumber < buildNumber) {
						shouldUpdate = true;
					}
				} catch (NumberFormatException e) {
					Log.d("SettingsParser", "malformed settings.xml(autoupdate):", e);
				}
            }
        } else if (localName.equalsIgnoreCase(CHANNEL_ELEMENT)) {
        	try {
				int id = Integer.valueOf(attributes.getValue(ID_ATTR));
				problematicChannels.add(id);
			} catch (Exception e) {
				Log.d("SettingsParser", "malformed settings.xml(problematic channels):", e);
			}        	
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        elementText.append(ch, start, length);
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (shouldUpdate) {
            if (localName.equalsIgnoreCase(VERSION_ELEMENT)) {
                updateUrl = elementText.toString().trim();
            }
        }
        // Text is cleared at every end tag, so an element's text holds only what arrived since the
        // previous close.
        elementText.setLength(0);
    }

    public String parse(InputStream stream, long currentBuildNumber, Set<Integer> problematicChannels) throws IOException, SAXException {
        this.currentBuildNumber = currentBuildNumber;
        this.problematicChannels = problematicChannels;
    	Xml.parse(stream, Xml.Encoding.UTF_8, this);
        return updateUrl;
    }

}
