/*
 * Downloads the authorization response from the application's auth URL and parses it with SAX,
 * collecting text per element and, at each end tag, reading a status flag and a comma-separated
 * language list. download does the network read and parse; getLanguages reports the result
 * afterwards.
 */
package com.torbedor.tv.sync;

import android.util.Xml;

import com.torbedor.tv.generic.TvApplication;
import com.torbedor.tv.utils.FileDownloadUtil;
import com.norvolin.tv.app.shared.IOHelper;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AuthorizationInfo extends DefaultHandler
{
	private final String ELEMENT_STATUS = "status";
	private final String ELEMENT_SUBSCRIPTION = "subscription";
	private final String ELEMENT_KEY = "key";
	private final String ELEMENT_ACTION = "action";
	private final String ELEMENT_LANGUAGES = "languages";
	private final String LANGUAGES_SPLITTER = " *, *";
	

	private final String ATTR_TYPE = "type";
	private final String ATTR_VALUE = "value";
	private final String ATTR_END_DATE = "end-date";

	private final String ATTR_VAL_OK = "OK";

	private String[] mLanguages;
	
	private boolean mStatusOK;
	
	private final StringBuilder mElementText = new StringBuilder();
	
	public AuthorizationInfo() {
	}

	/**
	 * An IOException from the download or parse reaches the caller, while a SAXException is only
	 * printed, keeping whatever fields were set before it; the stream is closed in every case.
	 */
	public void download() throws IOException {
		InputStream is = null;
		try
		{
			is = FileDownloadUtil.getStream(TvApplication.getAuthUrl(), null, null);
			Xml.parse(is, Xml.Encoding.UTF_8, this);
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		finally
		{
			IOHelper.closeSilent(is);
		}
	}
	
	/**
	 * Null until a languages element has been parsed.
	 */
	public String[] getLanguages() {
		return mLanguages;
	} 

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{   
		// Subscription and key elements are recognized but not stored
		if (localName.equalsIgnoreCase(ELEMENT_SUBSCRIPTION)) {
		} else if (localName.equalsIgnoreCase(ELEMENT_KEY)) {
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mElementText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (localName.equalsIgnoreCase(ELEMENT_STATUS))
		{
			// Status counts as OK when the trimmed text equals OK ignoring case.
			mStatusOK = mElementText.toString().trim().toUpperCase().equals(ATTR_VAL_OK);
		}
		else if (localName.equalsIgnoreCase(ELEMENT_LANGUAGES)) {
			// Example: " EN , Ru,de " becomes ["en", "ru", "de"]; empty text yields one empty
			// string.
			mLanguages = mElementText.toString().trim().toLowerCase().split(LANGUAGES_SPLITTER);
				
		}
		mElementText.setLength(0);
	}

}
