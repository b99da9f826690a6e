/*
 * Serves per-channel programme schedules ("casts") as cursors, read from locally stored XML files,
 * one file per day. query turns a time into a Julian day using the offset captured at
 * construction, and creates that day's CastFileCache on first use. The cache submits its file to a
 * single background parser thread. As each channel element is parsed, its list is stored and a
 * change is notified on the day/channel URI, so a cursor watching that URI can requery and pick up
 * the data. Casts are converted and sorted by end time on first read, and each cursor starts at
 * the first cast ending at or after the requested time.
 */
package com.torbedor.tv.generic;

import android.app.Activity;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.util.Xml;

import com.torbedor.tv.sync.SyncUtil;
import com.torbedor.tv.utils.FileUtil;
import com.norvolin.tv.app.shared.IOHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CastProvider {

    public static final String CHANNEL_ID = "channelId";
    public static final String DATE = "date";

    /**
     * Column names. The _id column carries the cast end time rather than a row id, and getCastEnd
     * reads it.
     */
    private static final String CURSOR[] = { "title", "begin", "_id" };
    private static final int CURSOR_COLUMN_TITLE = 0;
    private static final int CURSOR_COLUMN_BEGIN = 1;
    private static final int CURSOR_COLUMN_ROWID = 2;
    /**
     * A single static Time reused for parsing and date conversion by the constructor, makeCastsUrl
     * and Cast.
     */
    private static final Time mTimeParser = new Time();

    private final Context mContext;
    /**
     * UTC offset in seconds, taken once at construction; all day boundaries are computed with it.
     */
    private final int mGmtOffset;
    private final ExecutorService mParser;
    /**
     * Day caches keyed by Julian day. Entries are added by query and never removed in this class.
     */
    private final SparseArray<CastFileCache> mCasts = new SparseArray<CastFileCache>();

    private static Uri mBaseUri;

    /**
     * Returns null for a non-positive channel id or time. Otherwise the URI is base/time, and the
     * channel id is passed as the selection string.
     */
    public static Cursor managedQuery(Activity context, int ChannelId, long TimeFrom) {
        return (ChannelId <= 0 || TimeFrom <= 0) ? null :
            context.managedQuery(Uri.withAppendedPath(mBaseUri, Long.toString(TimeFrom)),
                                 null, Integer.toString(ChannelId), null, null);
    }

    public static String getCast(Cursor c) {
        return c.getString(CURSOR_COLUMN_TITLE);
    }

    public static long getCastBegin(Cursor c) {
        return c.getLong(CURSOR_COLUMN_BEGIN);
    }

    public static long getCastEnd(Cursor c) {
        return c.getLong(CURSOR_COLUMN_ROWID);
    }

    /**
     * Index of the cast running now, relative to the cursor's first row. It is 0 when the cursor
     * is empty, since the extras then hold no _id.
     */
    public static int getCurrentCast(Cursor c) {
        return c.getExtras().getInt(BaseColumns._ID, 0);
    }

    public static void setBaseUri(Uri uri) {
        mBaseUri = uri;
    }

    /**
     * Parsing runs on one thread, so files are parsed one at a time, in the order they were
     * submitted.
     */
    CastProvider(Context context, ThreadFactory LowPriorityThreadFactory) {
        mContext = context;
        mParser = Executors.newSingleThreadExecutor(LowPriorityThreadFactory);
        mTimeParser.setToNow();
        mGmtOffset = (int)mTimeParser.gmtoff;
    }

    /**
     * Synchronised so that two callers can't create two caches for the same day. For example, with
     * a zero offset, every time within one UTC day lands in the same cache.
     */
    synchronized Cursor query(long TimeFrom, int ChannelId) {
        int date = Time.getJulianDay(TimeFrom, mGmtOffset);
        CastFileCache cast = mCasts.get(date);
        if (null == cast) {
            cast = new CastFileCache(date);
            mCasts.append(date, cast);
        }
        return cast.query(TimeFrom, ChannelId);
    }

    /**
     * After a parse starts, a cache's date becomes -1 and then 0. So only days whose file was
     * missing before still hold their date, and only they look for the file again.
     */
    synchronized void Reload() {
        for (int i = 0; i < mCasts.size(); i++) {
            CastFileCache cast = mCasts.valueAt(i);
            cast.Reload();
        }
    }

    /**
     * Builds a day's file URL from the synced template. Time months are 0-based, hence the +1, and
     * values are not zero-padded: 5 March gives $MONTH=3 and $DAY=5.
     */
    private String makeCastsUrl(int date) {
        String format = SyncUtil.getCastUrlsTemplate(mContext);
        if (TextUtils.isEmpty(format)) {
            return null;
        }
        mTimeParser.setJulianDay(date);
        return format
            .replace("$YEAR", Integer.toString(mTimeParser.year))
            .replace("$MONTH", Integer.toString(mTimeParser.month + 1))
            .replace("$DAY", Integer.toString(mTimeParser.monthDay));
    }

    /**
     * One day's schedules. mCastFileDate doubles as the state: a positive value is the Julian day
     * with no file parsed yet, -1 means parsing is in progress, and 0 means parsing has ended.
     */
    private class CastFileCache {

        volatile int mCastFileDate;
        final SparseArray<DailyTimetable> mTimetables = new SparseArray<DailyTimetable>();
        final String mUriSuffix;

        CastFileCache(int date) {
            mCastFileDate = date;
            // Suffix for notification URIs, which take the form base/day/channel.
            mUriSuffix = Integer.toString(date) + "/";
            Reload();
        }

        Cursor query(long time, int channelId) {
            Cast[] Casts = getCasts(channelId);
            // Returns null only when the channel has no timetable and parsing has ended. While the
            // file is missing or still being parsed, an empty cursor is returned, so it can
            // requery after the change notification.
            return (null == Casts && 0 == mCastFileDate) ? null : new CastCursor(Casts, time, channelId);
        }

        void Reload() {
            // Nothing is downloaded here. A missing local file leaves the date positive, so a
            // later Reload can try again.
            if (mCastFileDate > 0) {
                String url = makeCastsUrl(mCastFileDate);
                if (!TextUtils.isEmpty(url)) {
                    File localFile = FileUtil.makeFile(mContext, url);
                    if (localFile.exists()) {
                        // Set before submitting, so that a second Reload doesn't queue the same
                        // file twice.
                        mCastFileDate = -1;
                        mParser.submit(new CastFileParser(localFile, this));
                    }
                }
            }
        }

        /**
         * Called after every parse, successful or not, so a failed parse also stops later reloads
         * of this day.
         */
        void MarkParsingFinished() {
            mCastFileDate = 0;
        }

        /**
         * Synchronised with setCasts. The lazy conversion in DailyTimetable also runs under this
         * same lock.
         */
        private synchronized Cast[] getCasts(int channelId) {
            DailyTimetable Timetable = mTimetables.get(channelId);
            return Timetable == null ? null : Timetable.getCasts();
        }

        private void setCasts(int channelId, ArrayList<XmlCast> Casts) {
            // The parser thread appends while callers' threads read, so both lock this cache.
            synchronized (this) {
                mTimetables.append(channelId, new DailyTimetable(Casts));
            }
            // The notification is sent outside the lock, once for each channel as soon as its
            // element closes.
            mContext.getContentResolver().notifyChange(Uri.withAppendedPath(CastProvider.mBaseUri,
                                                                    mUriSuffix + Integer.toString(channelId)), null);
        }

        /**
         * Read-only view of one channel's sorted casts from mFirstItem onward, where row n maps to
         * mCasts[n + mFirstItem].
         */
        private class CastCursor extends AbstractCursor {
            Cast[] mCasts;
            long mTime;
            int mChannelId;
            int mCount;
            int mFirstItem;
            CastCursor(Cast[] casts, long time, int channelId) {
                mCasts = casts;
                mTime = time;
                mChannelId = channelId;
                setCount();
                setNotificationUri(mContext.getContentResolver(),
                                   Uri.withAppendedPath(CastProvider.mBaseUri,
                                                        mUriSuffix + Integer.toString(channelId)));
            }

            @Override
            public String[] getColumnNames() {
                return CURSOR;
            }

            @Override
            public int getCount() {
                return mCount;
            }

            /**
             * Only getLong and getString return data; the other numeric getters always return 0.
             */
            @Override
            public short getShort(int column) {
                return 0;
            }

            @Override
            public int getInt(int column) {
                return 0;
            }

            @Override
            public float getFloat(int column) {
                return 0;
            }

            @Override
            public double getDouble(int column) {
                return 0;
            }

            @Override
            public long getLong(int column) {
                switch (column) {
                case CURSOR_COLUMN_ROWID:
                    return mCasts[mPos + mFirstItem].mTimeEnd;
                case CURSOR_COLUMN_BEGIN:
                    return mCasts[mPos + mFirstItem].mTimeBegin;
                }
                return 0;
            }

            @Override
            public String getString(int column) {
                // Columns other than the title are returned as their long value in decimal text.
                return column == CURSOR_COLUMN_TITLE ? mCasts[mPos + mFirstItem].mTitle : Long.toString(getLong(column));
            }

            @Override
            public boolean isNull(int column) {
                return column == CURSOR_COLUMN_TITLE ? mCasts[mPos + mFirstItem].mTitle == null : false;
            }

            @Override
            public Bundle getExtras() {
                Bundle res = new Bundle(1);
                if (mCount > 0) {
                    // For example, with casts ending at 10:00, 11:00 and 12:00, mFirstItem 1 and
                    // the time now 11:30, getIndex returns 2, so the current row is 1.
                    int iCurrentCast = getIndex(System.currentTimeMillis()) - mFirstItem;
                    if (0 > iCurrentCast) {
                        iCurrentCast = 0;
                    }
                    res.putInt(BaseColumns._ID, iCurrentCast);
                }
                return res;
            }

            @Override
            public boolean requery() {
                // A cursor made before parsing finished has null casts. requery fetches them once
                // they exist and recomputes the count from the original time.
                if (null == mCasts) {
                    mCasts = getCasts(mChannelId);
                    setCount();
                }
                return super.requery();
            }

            private void setCount() {
                if (null == mCasts) {
                    mCount = 0;
                } else {
                    // Starts at the first cast ending at or after mTime, so a cast still running
                    // at mTime is included.
                    mFirstItem = getIndex(mTime);
                    mCount = mCasts.length - mFirstItem;
                    if (0 > mCount) {
                        mCount = 0;
                    }
                }
            }

            /**
             * Binary search on end time. An exact match returns its index; otherwise the insertion
             * point is returned, so the result lies in 0..length.
             */
            private int getIndex(long time) {
                Cast key = new Cast(time);
                int i = Arrays.binarySearch(mCasts, key);
                return (i >= 0) ? i : (-i - 1);
            }
        }
    }

    /**
     * Raw attribute and text strings from the XML. Converting them to milliseconds is deferred
     * until the timetable is first read.
     */
    private static class XmlCast {
        String mTimeBegin;
        String mTimeEnd;
        String mTitle;
    }

    /**
     * Ordered by end time only; the begin time plays no part in sorting or searching.
     */
    private static class Cast implements Comparable<Cast> {
        final long mTimeEnd;
        final long mTimeBegin;
        final String mTitle;
        Cast(XmlCast src) {
            // parse3339 reads RFC 3339 text, and toMillis(true) computes the result without
            // relying on the daylight-saving flag.
            mTimeParser.parse3339(src.mTimeBegin);
            mTimeBegin = mTimeParser.toMillis(true);
            mTimeParser.parse3339(src.mTimeEnd);
            mTimeEnd = mTimeParser.toMillis(true);
            mTitle = src.mTitle;
        }

        /**
         * Search key for getIndex; only mTimeEnd takes part in the comparison.
         */
        Cast(long t) {
            mTimeEnd = t;
            mTimeBegin = t;
            mTitle = null;
        }

        @Override
        public int compareTo(Cast cast) {
            // Long.signum keeps the result in -1..1 without narrowing the long difference to an
            // int.
            return Long.signum(mTimeEnd - cast.mTimeEnd);
        }
    }

    /**
     * Holds the raw XML casts until the first getCasts call, then converts and sorts them once and
     * drops the raw list. Later calls return the same array.
     */
    private static class DailyTimetable {
        private ArrayList<XmlCast> mXmlTimetable;
        private Cast[] mTimetable;
        DailyTimetable(ArrayList<XmlCast> XmlTimetable) {
            mXmlTimetable = XmlTimetable;
        }

        Cast[] getCasts() {
            if (mXmlTimetable != null) {
                mTimetable = new Cast[mXmlTimetable.size()];
                for (int i = 0; i < mXmlTimetable.size(); ++i) {
                    XmlCast cast = mXmlTimetable.get(i);
                    mTimetable[i] = new Cast(cast);
                }
                Arrays.sort(mTimetable);
                mXmlTimetable.clear();
                mXmlTimetable = null;
            }
            return mTimetable;
        }
    }

    /**
     * SAX handler. The begin and end attributes and trimmed text of each cast element become an
     * XmlCast. When a channel element closes, the casts collected since the previous channel are
     * handed to the cache under that channel's id attribute.
     */
    private static class CastFileParser extends DefaultHandler implements Runnable {
        private XmlCast mCast;
        private ArrayList<XmlCast> mTimetable = new ArrayList<XmlCast>(1);
        private String mChannelId;
        private final StringBuilder mElementText = new StringBuilder(100);
        private final File mCastFile;
        private final CastFileCache mCastCache;

        private static final String BEGIN_ATTR = "begin";
        private static final String END_ATTR = "end";
        private static final String ID_ATTR = "id";
        private static final String CAST_ELEMENT = "cast";
        private static final String CHANNEL_ELEMENT = "channel";

        CastFileParser(File castFile, CastFileCache CastCache) {
            mCastFile = castFile;
            mCastCache = CastCache;
        }

        @Override
        public void run() {
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(mCastFile);
                BufferedReader xmlReader = new BufferedReader(fileReader);
                Xml.parse(xmlReader, this);
                xmlReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOHelper.closeSilent(fileReader);
            }
            // Runs after an exception as well, which puts the cache in its finished state.
            mCastCache.MarkParsingFinished();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (localName.equalsIgnoreCase(CAST_ELEMENT)) {
                mCast = new XmlCast();
                mCast.mTimeBegin = attributes.getValue(BEGIN_ATTR);
                mCast.mTimeEnd = attributes.getValue(END_ATTR);
            } else if (localName.equalsIgnoreCase(CHANNEL_ELEMENT)) {
                mChannelId = attributes.getValue(ID_ATTR);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text is accumulated across callbacks because SAX may split one text node into
            // several calls; endElement clears it.
            mElementText.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equalsIgnoreCase(CAST_ELEMENT)) {
                mCast.mTitle = mElementText.toString().trim();
                mTimetable.add(mCast);
            } else if (mTimetable.size() > 0 && localName.equalsIgnoreCase(CHANNEL_ELEMENT)) {
                mCastCache.setCasts(Integer.parseInt(mChannelId), mTimetable);
                mTimetable = new ArrayList<XmlCast>(1);
            }
            // Cleared at every end tag, so a cast's title holds only the text seen since the
            // previous end tag.
            mElementText.setLength(0);
        }

    }

}
