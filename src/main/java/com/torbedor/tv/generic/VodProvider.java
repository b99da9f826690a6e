/*
 * Serves video-on-demand clip lists for TV channels as Android cursors, backed by an MRSS feed
 * that is downloaded, parsed and cached separately for each channel. queryClipList finds or
 * creates a VodChannel for the channel id, and each cursor it returns attaches to that channel.
 * The first cursor to attach loads the cache file if memory is empty, then schedules the channel's
 * run() on the shared executor to refetch the feed. run() parses the feed with MrssParser,
 * flattens the clips into parallel char, long and String arrays, notifies the content URI and
 * rewrites the cache file. When the last cursor closes, downloads stop and a delayed cleaner drops
 * the arrays from memory.
 */
package com.torbedor.tv.generic;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.util.Xml;

import com.torbedor.tv.utils.FileDownloadUtil;
import com.torbedor.tv.utils.FileUtil;
import com.torbedor.tv.utils.FormatSupportUtil;
import com.torbedor.tv.utils.ParcelUtil;
import com.norvolin.tv.app.shared.IOHelper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The static getters at the top read a clip row by fixed column index, so they rely on the column
 * order declared in CURSOR_COLUMNS.
 */
public class VodProvider
{
	public static final Cursor managedQuery(Activity Context, long idChannel, String MrssUrl, String Clip)
	{
		// The channel id is appended to TvProvider2.CLIPS_URI, the feed URL is passed as the
		// selection argument and the clip key as the sort-order argument; the activity manages the
		// returned cursor's lifecycle.
		return Context.managedQuery(ContentUris.withAppendedId(TvProvider2.CLIPS_URI, idChannel), null, MrssUrl, null, Clip);
	}
	public static String getClipTitle(Cursor c)
	{
		return c.getString(CURSOR_COLUMN_TITLE);
	}
	public static String getClipDesc(Cursor c)
	{
		return c.getString(CURSOR_COLUMN_DESC);
	}
	public static String getClipGuid(Cursor c)
	{
		return c.getString(CURSOR_COLUMN_GUID);
	}
	public static String getClipUrl(Cursor c)
	{
		// The plain URL and bitrate getters return the high-bitrate stream; the Lo variants return
		// the low one.
		return c.getString(CURSOR_COLUMN_URL_HIGH);
	}
	public static String getClipUrlLo(Cursor c)
	{
		return c.getString(CURSOR_COLUMN_URL_LOW);
	}
	public static String getClipLogo(Cursor c)
	{
		return c.getString(CURSOR_COLUMN_LOGO);
	}
	public static long getClipTime(Cursor c)
	{
		return c.getLong(CURSOR_COLUMN_DATE);
	}
	public static int getClipDuration(Cursor c)
	{
		return c.getInt(CURSOR_COLUMN_DURATION);
	}
	public static int getClipBitrate(Cursor c)
	{
		return c.getInt(CURSOR_COLUMN_BITRATE_HIGH);
	}
	public static int getClipBitrateLo(Cursor c)
	{
		return c.getInt(CURSOR_COLUMN_BITRATE_LOW);
	}
	public static String formatClipDuration(Cursor c)
	{
		// formatElapsedTime treats the stored value as seconds, so 90 gives 1:30.
		return DateUtils.formatElapsedTime(c.getInt(CURSOR_COLUMN_DURATION));
	}
	public static long getClipRowId(Cursor c)
	{
		return c.getLong(CURSOR_COLUMN_ROWID);
	}

    /**
     * Every MrssParser shares this one Time object through the pubdate handler.
     */
    private final static Time mTimeParser = new Time();

    /**
     * Column order here must match the CURSOR_COLUMN_ indices below. The cursors map indices 0 to
     * 5 to String cells, 6 and 7 to long cells, and 8 to 10 to char cells.
     */
    private final static String[] CURSOR_COLUMNS =
    {
            "title"     //0
            ,"desc"     //1
            ,"guid"     //2
            ,"low"      //3
            ,"high"     //4
            ,"logo"     //5
            ,"date"     //6
            ,"_id"      //7
            ,"duration" //8
            ,"bt"       //9
            ,"bthigh"   //10
    };

    private final static int
        CURSOR_COLUMN_TITLE = 0
        , CURSOR_COLUMN_DESC = 1
        , CURSOR_COLUMN_GUID = 2
        , CURSOR_COLUMN_URL_LOW = 3
        , CURSOR_COLUMN_URL_HIGH = 4
        , CURSOR_COLUMN_LOGO = 5
        , CURSOR_COLUMN_DATE = 6
        , CURSOR_COLUMN_ROWID = 7
        , CURSOR_COLUMN_DURATION = 8
        , CURSOR_COLUMN_BITRATE_LOW = 9
        , CURSOR_COLUMN_BITRATE_HIGH = 10;

    /**
     * Per-row cell counts in the three flat storage arrays: duration and both bitrates as chars,
     * date and row id as longs, and the six text columns as Strings. Row r's cells start at r
     * times the count, so row 2's chars begin at index 6.
     */
    private final static int
          COLUMNS_CHAR = 3
        , COLUMNS_LONG = 2
        , COLUMNS_STRING = 6;

    /**
     * SAX handler that collects one XmlClipInfo per item element. startElement looks up a handler
     * by the lowercase local name. Attribute handlers act at once; text handlers are kept in
     * mTextHandler, so characters() buffers the text and endElement passes it on trimmed.
     */
    private static class MrssParser extends DefaultHandler
    {
        private static final String
                ATTR_TYPE = "type"
                , ATTR_BITRATE = "bitrate"
                , ATTR_URL = "url"
                , ATTR_DURATION = "duration"
                , ELEMENT_ITEM = "item"
                , VIDEO_H264 = "video/h264"
                , VIDEO_MPEG4 = "video/mpeg4"
                ;
        /**
         * Preferred stream type, fixed when the parser is built; SetVideoStreams tries this type
         * first.
         */
        private final String VIDEO_FORMAT;
        private final StringBuilder mElementText = new StringBuilder(2048);
        private final ArrayList<XmlClipInfo> mNewClips = new ArrayList<XmlClipInfo>(256);
        /**
         * Holds the content streams seen since the last item ended; it is cleared after each item
         * so streams never carry over to the next clip.
         */
        private final ArrayList<VideoStream> mStreams = new ArrayList<VideoStream>(4);
        private XMLTextHandler mTextHandler;
        /**
         * Clip currently being filled. Known elements outside any item also write into it, so
         * their values carry into the first item unless that item sets them again.
         */
        private XmlClipInfo mNextClip = new XmlClipInfo();

        private static final HashMap<String, XMLAttrHandler> XMLElements = new HashMap<String, XMLAttrHandler>(6);
        static
        {
                XMLElements.put("title",
							new XMLElementHandler()
							{
								public void ProcessText(MrssParser parser, String text)
								{
									parser.mNextClip.mTitle = text;
								}
							});

                XMLElements.put("description",
							new XMLElementHandler()
							{
								public void ProcessText(MrssParser parser, String text)
								{
									parser.mNextClip.mDesc = text;
								}
                            });

                XMLElements.put("guid",
							new XMLElementHandler()
							{
								public void ProcessText(MrssParser parser, String text)
								{
									parser.mNextClip.mGuid = text;
								}
							});

                XMLElements.put("pubdate",
							new XMLElementHandler()
							{
								public void ProcessText(MrssParser parser, String text)
								{
                                    // parse3339 expects an RFC 3339 timestamp, and toMillis(true)
                                    // ignores the DST flag. A value it cannot parse throws, which
                                    // ends the whole parse.
                                    mTimeParser.parse3339(text);
									parser.mNextClip.mDate = mTimeParser.toMillis(true);
								}
							});

                XMLElements.put("thumbnail",
							new XMLAttrHandler()
							{
								// A thumbnail only needs its url attribute; returning null means
								// any text inside the element is ignored.
								public XMLTextHandler ProcessAttr(MrssParser parser, Attributes attr)
								{
									String AttrValue = attr.getValue(ATTR_URL);
									if (AttrValue != null)
										parser.mNextClip.mUrlLogo = AttrValue;
									return null;
								}
							});

                XMLElements.put("content",
							new XMLAttrHandler()
							{
								public XMLTextHandler ProcessAttr(MrssParser parser, Attributes attr)
								{
									String AttrValue = attr.getValue(ATTR_URL);
									if (AttrValue != null)
									{
										VideoStream s = new VideoStream();
										s.mURL = AttrValue;
										AttrValue = attr.getValue(ATTR_TYPE);
										// A missing type becomes the literal "type", which never
										// equals either video format, so such a stream can only be
										// picked by the fallback pass in SetVideoStreams.
										s.mType = AttrValue == null ? ATTR_TYPE : AttrValue.toLowerCase();
										AttrValue = attr.getValue(ATTR_BITRATE);
										// A missing bitrate counts as 1. A non-numeric one throws
										// NumberFormatException, which aborts the parse; run()
										// catches it.
										s.mBitrate = AttrValue == null  ? 1 : Integer.parseInt(AttrValue);
										parser.mStreams.add(s);

										// Duration comes from the first content element of the
										// item that carries one; later values are ignored once it
										// is positive.
										if (parser.mNextClip.mDuration <= 0)
										{
											AttrValue = attr.getValue(ATTR_DURATION);
											if (AttrValue != null)
												parser.mNextClip.mDuration = Integer.parseInt(AttrValue);
										}
									}
									return null;
								}
                            });
        }

        /**
         * Called at element start. The returned text handler, or null, decides whether the
         * element's text is collected.
         */
        private interface XMLAttrHandler
		{
			XMLTextHandler ProcessAttr(MrssParser parser, Attributes attr);
		}

		private interface XMLTextHandler
		{
			void ProcessText(MrssParser parser, String text);
		}

        public MrssParser(Context Context)
        {
            super();
            // Picks H.264 when FormatSupportUtil.checkH264Support reports support, otherwise
            // MPEG-4.
            boolean shouldUseH264 = FormatSupportUtil.checkH264Support(Context);
            VIDEO_FORMAT = shouldUseH264 ? VIDEO_H264 : VIDEO_MPEG4;
        }

        @Override
        public void startElement(String uri, String localName, String name,
                Attributes attributes) throws SAXException
        {
			XMLAttrHandler AttrHandler = XMLElements.get(localName.toLowerCase());
			// Unknown elements set mTextHandler to null, so their text is not buffered.
			mTextHandler = (AttrHandler != null) ? AttrHandler.ProcessAttr(this, attributes) : null;
        }
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            if (mTextHandler != null)
                mElementText.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException
        {
            if (mTextHandler != null)
            {
				// Whitespace-only text is dropped, and the buffer is reset only when something was
				// appended to it.
				if (mElementText.length() > 0)
				{
						String strText = mElementText.toString().trim();
						if (strText.length() > 0)
							mTextHandler.ProcessText(this, strText);
						mElementText.setLength(0);
				}
				mTextHandler = null;
            }
            // Closing an item finalises the clip: its streams are resolved to low and high URLs,
            // the clip is stored, and a fresh clip and an empty stream list start the next item.
            if (localName.equalsIgnoreCase(ELEMENT_ITEM))
            {
                mNextClip.SetVideoStreams(mStreams, VIDEO_FORMAT);

                mNewClips.add(mNextClip);
                mNextClip = new XmlClipInfo();
                mStreams.clear();
            }
        }
        /**
         * Base for elements whose value is their text. ProcessAttr returns the handler itself, so
         * characters are buffered and ProcessText receives them at endElement.
         */
        private abstract static class XMLElementHandler implements XMLAttrHandler, XMLTextHandler
		{
			public XMLTextHandler ProcessAttr(MrssParser parser, Attributes attr)
			{
				return this;
			}
		}
	}

    private final Context mContext;
    private final ScheduledExecutorService mDownloadService;
    /**
     * Holds one VodChannel per channel id, created on the first query for that id; nothing here
     * removes an entry.
     */
    private final SparseArray<VodChannel> mVodChannels = new SparseArray<VodChannel>();

    VodProvider(Context Context, ScheduledExecutorService DownloadService)
    {
        mContext = Context;
        mDownloadService = DownloadService;
    }
    /**
     * ContentURI only takes effect when the channel is first created; later queries for the same
     * id keep the first URI.
     */
    Cursor queryClipList(int idChannel, Uri ContentURI, String MrssFileURL, String Clip)
    {
        VodChannel Channel = mVodChannels.get(idChannel);
        if (Channel == null)
        {
            Channel = new VodChannel(ContentURI,idChannel);
            mVodChannels.put(idChannel,Channel);
        }
        return Channel.queryClipList(MrssFileURL, Clip);
    }
    private static class VideoStream
    {
        String
            mURL
            , mType;
        int mBitrate;
    }
    /**
     * A field stays null or zero when the feed lacks its element, and it goes into storage that
     * way.
     */
    private static class XmlClipInfo
    {
        private String
            mGuid
            ,mTitle
            ,mDesc
            ,mUrlLogo
            ,mUrlLow
            ,mUrlHigh
            ;
        private int
                mDuration
                ,mBitrateLow
                ,mBitrateHigh;
        private long
            mDate;

        /**
         * Keeps the lowest- and highest-bitrate streams of video_format as low and high. For h264
         * 300, h264 800 and mpeg4 500 with h264 preferred, low is 300 and high is 800; with only
         * h264 300, both point to the same URL. A stream with bitrate 0 or less can never become
         * high, because HiBitrate starts at 0.
         */
        void SetVideoStreams(ArrayList<VideoStream> Streams, String video_format)
        {
            int
                    LoBitrate = Integer.MAX_VALUE
                    , HiBitrate = 0;

            for (VideoStream s : Streams)
            {
                if (s.mType.equals(video_format))
                {
                    if (s.mBitrate < LoBitrate)
                    {
                        LoBitrate = mBitrateLow = s.mBitrate;
                        mUrlLow = s.mURL;
                    }
                    if (s.mBitrate > HiBitrate)
                    {
                        HiBitrate = mBitrateHigh = s.mBitrate;
                        mUrlHigh = s.mURL;
                    }
                }
            }
            // no usable stream of the preferred format: fall back to any format
            if (mUrlLow == null || mUrlHigh == null)
            {
                // The fallback scans every stream regardless of type and overwrites both ends.
                // With no streams at all, both URLs stay null.
                LoBitrate = Integer.MAX_VALUE;
                HiBitrate = 0;
                for (VideoStream s : Streams)
                {
                    if (s.mBitrate < LoBitrate)
                    {
                        LoBitrate = mBitrateLow = s.mBitrate;
                        mUrlLow = s.mURL;
                    }
                    if (s.mBitrate > HiBitrate)
                    {
                        HiBitrate = mBitrateHigh = s.mBitrate;
                        mUrlHigh = s.mURL;
                    }
                }
            }
        }
    }
    /**
     * Holds one channel's clips in three flat arrays, with the response tag for the next request
     * in the last String slot. It serves both as the periodic download task and as the owner of
     * the cursor reference count.
     */
    private class VodChannel implements Runnable
    {
        String mMrssFileURL;
        char[]  mStorageChar;
        long[]  mStorageLong;
        String[] mStorageString;
        /**
         * Handles for the repeating download and the pending memory clean; each is null when
         * nothing of that kind is scheduled.
         */
        ScheduledFuture<?> mScheduledDownload, mScheduledClean;

        /**
         * Count of attached cursors; the download is scheduled only while this is positive.
         */
        int
                mCtRef
                ;
        final Uri mContentURI;
        final int
                mId
                ;

        VodChannel(Uri ContentURI, int id)
        {
            mContentURI = ContentURI;
            mId = id;
        }

        /**
         * Runs DELAY_CLEAN seconds after the last cursor closes and does nothing if a cursor has
         * attached in the meantime. The cache file is kept, so the next attach reloads it from
         * disk.
         */
        private final Runnable mCleaner = new Runnable()
        {
            public void run()
            {
                if (mCtRef <= 0)
                {
                    clear();
                    System.gc();
                }
            }
        };

        Cursor queryClipList(String MrssFileURL, String Clip)
        {

            // A null URL keeps the current one. A different URL discards the old feed entirely:
            // the pending download and clean are cancelled and both memory and the cache file are
            // cleared, so clips from two feeds are never mixed.
            if(MrssFileURL != null)
            {
                if(mMrssFileURL == null)
                    mMrssFileURL = MrssFileURL;
                else if(!mMrssFileURL.equals(MrssFileURL))
                {
                    cancelDownloader(true);
                    cancelStorageCleaner();
                    clear();
                    getStorageFile().delete();

                    mMrssFileURL = MrssFileURL;
                }
            }

            Cursor Curs;

            // A non-empty clip key selects a single-row cursor; otherwise all clips are listed.
            if(!TextUtils.isEmpty(Clip))
                Curs = new VodClipCursor(Clip);
            else
                Curs = new VodChannelCursor();

            // run() notifies this URI after each successful download, which lets these cursors
            // refresh.
            Curs.setNotificationUri(mContext.getContentResolver(), mContentURI);
            return Curs;
        }
        public void run()
        {
            InputStream inputStream = null;
            
            try {
                HttpRequestBase Request = new HttpGet(mMrssFileURL);
                // The server may gzip the body; the Content-Encoding check below unwraps it.
                Request.setHeader("Accept-Encoding", "compress, gzip");
                // The tag saved from the previous response sits in the last String slot and is
                // attached to the request through FileDownloadUtil.SetRequestTag.
                if(mStorageString != null && mStorageString.length > 0)
                {
                    FileDownloadUtil.SetRequestTag(mStorageString[mStorageString.length-1], Request);
                }
                
                HttpClient httpclient = new DefaultHttpClient();

                HttpResponse response = httpclient.execute(Request);
                
                // Only a 200 response replaces storage; any other status leaves the current clips
                // and the cache file unchanged.
                if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
                {
                    Header contentEncoding = response.getFirstHeader(HTTP.CONTENT_ENCODING);
                    HttpEntity ent = response.getEntity();
                    inputStream = ent.getContent();
                    
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
                        inputStream = new GZIPInputStream(inputStream);

                    MrssParser XmlParser = new MrssParser(mContext);
                    Xml.parse(inputStream, Xml.Encoding.UTF_8, XmlParser);
                    ent.consumeContent();

                    // For example, 2 clips give 6 chars, 4 longs and 13 Strings, with the tag at
                    // index 12.
                    int ctItems = XmlParser.mNewClips.size();
                    char[] newChar = new char[ctItems * COLUMNS_CHAR];
                    long[] newLong = new long[ctItems * COLUMNS_LONG];
                    String[] newString = new String[ctItems* COLUMNS_STRING + 1];  // 1 is for headerTag token
                    newString[newString.length-1] = FileDownloadUtil.GetTag(response);
                    int l = -1, s = -1, c = -1;
                    for (int i = 0; i < ctItems; i++)
                    {
                        final XmlClipInfo clip = XmlParser.mNewClips.get(i);
                        // Char cells hold 0 to 65535, so a duration or bitrate outside that range
                        // is stored modulo 65536.
                        newChar[++c] = (char) clip.mDuration;
                        newChar[++c] = (char) clip.mBitrateLow;
                        newChar[++c] = (char) clip.mBitrateHigh;
                        newString[++s] = clip.mTitle;
                        newString[++s] = clip.mDesc;
                        newString[++s] = clip.mGuid;
                        newString[++s] = clip.mUrlLow;
                        newString[++s] = clip.mUrlHigh;
                        newString[++s] = clip.mUrlLogo;
                        // Row id example: a key whose hashCode is 1 rotates to 1 shifted left by
                        // 42, which is 4398046511104, and that is then XORed with the date. If the
                        // guid and title are both null, hashCode throws and the whole download is
                        // discarded.
                        final long val = clip.mDate;
                        newLong[++l] = val;
                        // row id: hash of guid (or title when no guid) mixed with the date
                        newLong[++l] = Long.rotateRight(
                                (TextUtils.isEmpty(clip.mGuid) ? clip.mTitle : clip.mGuid).hashCode()
                                , 22) ^ val;
                    }
    				// The arrays are swapped in only after the whole feed has parsed, so a failed
    				// parse leaves the previous clips in place.
    				mStorageChar = newChar;
    				mStorageLong = newLong;
    				mStorageString = newString;
    				mContext.getContentResolver().notifyChange(mContentURI, null);


                    {
                        // Cache file layout is the signature, then the char, long and String
                        // arrays. AttachCursor reads them back in the same order and skips a file
                        // whose first int differs from FILE_SIGN.
                        Parcel parcel = Parcel.obtain();
                        parcel.writeInt(FILE_SIGN);
                        parcel.writeCharArray(newChar);
                        parcel.writeLongArray(newLong);
                        parcel.writeStringArray(newString);
                        ParcelUtil.Pack(parcel, getStorageFile());
                        parcel.recycle();
                    }

                }
            }
            catch (Exception e)
            {
                // Any failure, network or parse, is only printed, and storage keeps its previous
                // contents.
                e.printStackTrace();
            } finally {IOHelper.closeSilent(inputStream);}

            System.gc();
        }
        private void cancelStorageCleaner()
        {
            if (mScheduledClean != null)
            {
                mScheduledClean.cancel(true);
                mScheduledClean = null;
            }
        }
        private void cancelDownloader(boolean mayInterruptIfRunning)
        {
            if (mScheduledDownload != null)
            {
                // DetachCursor passes false, so a download already running finishes and still
                // updates storage; a URL change passes true.
                mScheduledDownload.cancel(mayInterruptIfRunning);
                mScheduledDownload = null;
            }
        }
        private void clear()
        {
            mStorageChar = null;
            mStorageLong = null;
            mStorageString = null;
        }
        /**
         * Both delays are in seconds. The feed is refetched 600 seconds after each download ends,
         * and memory is freed 90 seconds after the last cursor closes.
         */
        private static final int
                DELAY_MRSS_READ = 600
                , DELAY_CLEAN = 90;

        private static final int FILE_SIGN = 0x29091743;
        private static final String FILE_SUFFIX = "tv2vod";
        private File getStorageFile()
        {
            // For example, channel 7 uses the cache file name 7tv2vod.
            final String Name = Integer.toString(mId) + FILE_SUFFIX;
            return FileUtil.makeCacheFile(mContext, Name);
        }
        private void AttachCursor()
        {
            // Only the first cursor loads the cache and starts downloading; later ones just raise
            // the count. The first download runs at once because the initial delay is 0.
            if (++mCtRef <= 1)
            {
                mCtRef = 1;
                // If storage is still in memory, the cleaner has not run yet, so the pending clean
                // is cancelled instead of reloading from disk.
                if (mStorageChar == null)
                {
                    Parcel parcel = ParcelUtil.Unpack(getStorageFile(), 64 * 1024);
                    try
                    {
                        if (parcel.readInt() == FILE_SIGN)
                        {
                            mStorageChar = parcel.createCharArray();
                            mStorageLong = parcel.createLongArray();
                            mStorageString = parcel.createStringArray();
                        }
                    }catch (Throwable t)
                    {
                        // A truncated or unreadable file leaves all three arrays null, so cursors
                        // show no rows until a download succeeds.
                        t.printStackTrace();
                        mStorageChar = null;
                        mStorageLong = null;
                        mStorageString = null;
                    } finally {parcel.recycle();}
                }
                else
                    cancelStorageCleaner();

                mScheduledDownload = mDownloadService.scheduleWithFixedDelay(this, 0L, DELAY_MRSS_READ, TimeUnit.SECONDS);
            }
        }
        private void DetachCursor()
        {
            // Stops the repeating download without interrupting one in progress, then schedules
            // mCleaner. The mCtRef > 0 check keeps the count from going negative.
            if (mCtRef > 0 && --mCtRef <= 0)
            {
                cancelDownloader(false);
                mScheduledClean = mDownloadService.schedule(mCleaner, DELAY_CLEAN, TimeUnit.SECONDS);
            }
        }

        private class VodChannelCursor extends AbstractCursor 
        {
            VodChannelCursor()
            {
                // Lets AbstractCursor take row ids from the _id column.
                mRowIdColumnIndex = CURSOR_COLUMN_ROWID;
                AttachCursor();
            }
			@Override
			public void close()
			{
                // Releases this cursor's reference on the channel before the base class closes it.
                DetachCursor();
                super.close();
            }
            @Override
            public String[] getColumnNames(){return CURSOR_COLUMNS;}

            @Override
            public int getCount()
            {
                // Each row has two longs, so the count comes from the long array; null storage
                // gives 0 rows.
                return mStorageLong == null ? 0 : (mStorageLong.length/COLUMNS_LONG);
            }
            @Override
            public short getShort(int col){return 0;}
            @Override
            public float getFloat(int col) {return 0.0f;}
            @Override
            public double getDouble(int col) {return 0.0;}
            @Override
            public int getInt(int col)
            {
                col -= CURSOR_COLUMN_DURATION;
                // Columns 8 to 10 map to char cells 0 to 2, so getInt(9) on row 2 reads
                // mStorageChar[7]. Any other column gives 0.
                return (col < 0 || col >= COLUMNS_CHAR) ? 0 : (int) mStorageChar[(getXmlRow() * COLUMNS_CHAR) + col];
            }
            @Override
            public long getLong(int col)
            {
				// Date and row id come from the long array, so getLong(7) on row 2 reads
				// mStorageLong[5]; other columns fall through to getInt.
				return col >= CURSOR_COLUMN_DATE && col <= CURSOR_COLUMN_ROWID ? mStorageLong[(getXmlRow() * COLUMNS_LONG) + col - CURSOR_COLUMN_DATE] : getInt(col);
			}
            @Override
            public String getString(final int col)
            {
				// Text columns 0 to 5 index the String array, so getString(2) on row 1 reads index
				// 8; numeric columns come back as decimal text.
				return col <= CURSOR_COLUMN_LOGO ? mStorageString[(getXmlRow() * COLUMNS_STRING) + col] : Long.toString(getLong(col));
			}
            @Override
            public boolean isNull(int col)
            {
				// Only text columns can be null; numeric ones always report a value.
				return col <= CURSOR_COLUMN_LOGO ? mStorageString[(getXmlRow() * COLUMNS_STRING) + col] == null : false;
			}
            /**
             * Subclasses override this to map the cursor position to a different stored row.
             */
            protected int getXmlRow(){return mPos;}
        }
        private class VodClipCursor extends VodChannelCursor
        {
            private final long mClipId;
            private final String mClipGuid;
            /**
             * Stored row of the selected clip, or -1 when the clip is not in storage.
             */
            private int mClipRow;

            VodClipCursor(String IdClip)
            {
                // super() attaches and may load storage from the cache, so the seek below already
                // sees cached clips.
                super();
                // A leading colon marks a guid; anything else must be a decimal row id, or
                // Long.parseLong throws. The key is never empty here because queryClipList checks
                // for that.
                if (IdClip.charAt(0) == ':')
                {
                    mClipId = 0;
                    mClipGuid = IdClip.substring(1);
                }
                else
                {
                    mClipId = Long.parseLong(IdClip);
                    mClipGuid = null;
                }
                seekToSelectedClip();
            }
            @Override
            public boolean requery()
            {
                // A download may have replaced storage, so the clip's row is looked up again
                // before requerying.
                seekToSelectedClip();
                return super.requery();
            }
            @Override
            public int getCount()
            {
                return mClipRow >= 0 ? 1 : 0;
            }
            @Override
            protected int getXmlRow()
            {
                // Ignores the cursor position, so position 0 reads the selected clip's row.
                return mClipRow;
            }
            private void seekToSelectedClip()
            {
                final long[] storage = mStorageLong;
				if (storage != null && storage.length > 0)
                {
					if (mClipGuid == null)
                    {
						final int n = storage.length;
						// The start index is the row id slot in each pair of longs (date, row id). The
						// loop steps two longs per row.
						for (int row = 0, i = CURSOR_COLUMN_ROWID - CURSOR_COLUMN_DATE; i < n; row++, i += COLUMNS_LONG)
                            if (storage[i] == mClipId)
                            {
								// For example, a match at index 5 gives row 2.
								mClipRow = row;
								return;
							}
					}
                    else
                    {
						final String[] gstorage = mStorageString;
						// Guids sit at index 2 plus 6 per row, so row 3's guid is at index 20. The
						// trailing tag slot is at a multiple of 6 and is never compared.
						for (int i = CURSOR_COLUMN_GUID, row = 0, n = gstorage.length; i < n; row+= 1, i += COLUMNS_STRING)
                            if (mClipGuid.equals(gstorage[i]))
                            {
								mClipRow = row;
								return;
							}
					}
				}
                // Reached when storage is empty or nothing matches; getCount then reports 0.
                mClipRow = -1;
            }
        }
    }
}
