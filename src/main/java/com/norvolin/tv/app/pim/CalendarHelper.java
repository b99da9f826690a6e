/*
 * Opens the device's calendar editor prefilled with one event's times, title, description and
 * location, or shows a short toast when no installed app accepts that request.
 */
package com.norvolin.tv.app.pim;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class CalendarHelper {
	private static final String CALENDAR_EVENT_MIMETYPE = "vnd.android.cursor.item/event";

	public static void createEvent(CalendarData event, Context context) {
	    Intent intent = new Intent();
	    // Begin and end times go in as epoch milliseconds taken from the event's Date values.
	    intent.putExtra("beginTime", event.getBeginTime().getTime());
	    intent.putExtra("endTime", event.getEndTime().getTime());
	    intent.putExtra("description", event.getDescription());
	    intent.putExtra("eventLocation", event.getLocation());	    
	    intent.putExtra("title", event.getTitle());

	    intent.setType(CALENDAR_EVENT_MIMETYPE);
	    intent.setAction(Intent.ACTION_EDIT);
	    // Checking for a matching activity first stops startActivity from throwing when no
	    // calendar app is present.
	    if (context.getPackageManager().resolveActivity(intent, 0) != null) {
	    	context.startActivity(intent);
	    } else {
	    	Toast.makeText(context, "Sorry, calendar is not supported on your device", 
	    		Toast.LENGTH_SHORT).show();
	    }
	}	
}
