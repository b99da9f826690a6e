/*
 * Immutable value for one calendar event: title, description, location, begin time and end time.
 * The constructor stores each argument unchanged and the getters return the same references, so
 * the two Date objects are shared with the caller and are not copied.
 */
package com.norvolin.tv.app.pim;

import java.util.Date;

/**
 * One calendar event, as CalendarHelper.createEvent hands it to the calendar.
 */
public class CalendarData {
	private final String mTitle;
	private final String mDescription;
	private final String mLocation;
	/**
	 * The test shows these times reaching the calendar editor's extras as epoch milliseconds.
	 */
	private final Date mBeginTime;
	private final Date mEndTime;

	public CalendarData(String title, String description, String location, Date beginTime, Date endTime) {
		mTitle = title;
		mDescription = description;
		mLocation = location;
		mBeginTime = beginTime;
		mEndTime = endTime;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getLocation() {
		return mLocation;
	}

	public Date getBeginTime() {
		return mBeginTime;
	}

	public Date getEndTime() {
		return mEndTime;
	}
}
