/*
 * Holds one playable stream, built from a channel cursor row and, for VOD channels, a clip cursor
 * row, and carries it as a Parcelable in the Intent that starts FullscreenActivity. The nested
 * Session tracks one playback attempt. It builds the play URL with device and app query parameters
 * and records the time until play() is first called. sendStats then fills a stored statistics URL
 * template and issues an HTTP GET on a background executor. The template cache and session number
 * are static, so every Session shares them: setStatsUrlTemplate stores the template and next
 * advances the persisted session number used in later reports.
 */
package com.torbedor.tv.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.torbedor.tv.generic.ChannelProvider;
import com.torbedor.tv.generic.TvApplication;
import com.torbedor.tv.generic.VodProvider;
import com.torbedor.tv.sync.PackagesInfo;
import com.torbedor.tv.utils.FileDownloadUtil;
import com.norvolin.tv.app.RegistrationPreferencesActivity;
import com.norvolin.tv.app.activity.FullscreenActivity;
import com.norvolin.tv.app.activity.MainScreenActivity;

import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;

public class VideoStream implements Parcelable {

    public final int ChannelId;
    public final String Name;
    public final String Url;
    public final String UrlLow;
    public final String Guid;
    public final String Logo;
    public final String Package;
    public final int Bitrate;
    public final int BitrateLow;
    public final int Duration;
    public final int ChannelPosition;

    /**
     * Reads the channel cursor's current row. The clip cursor is only read when the channel is
     * VOD, so a live channel needs no clip row. Live streams get a null Guid and zero Duration,
     * and the stats code turns the null Guid into an empty $VOD_CLIP.
     */
    public VideoStream(Cursor channel, Cursor clip) {
        Name = ChannelProvider.getChannelName(channel);
        Logo = ChannelProvider.getChannelLogo(channel);
        Package = ChannelProvider.getChannelPkg(channel);
        ChannelId = ChannelProvider.getChannelId(channel);
        ChannelPosition = channel.getPosition();
        if (ChannelProvider.isChannelVOD(channel)) {
            Url = VodProvider.getClipUrl(clip);
            UrlLow = VodProvider.getClipUrlLo(clip);
            Guid = VodProvider.getClipGuid(clip);
            Bitrate = VodProvider.getClipBitrate(clip);
            BitrateLow = VodProvider.getClipBitrateLo(clip);
            Duration = VodProvider.getClipDuration(clip);
        } else {
            Url = ChannelProvider.getChannelUrl(channel);
            UrlLow = ChannelProvider.getChannelUrlLo(channel);
            Bitrate = ChannelProvider.getChannelBitrate(channel);
            BitrateLow = ChannelProvider.getChannelBitrateLo(channel);
            Guid = null;
            Duration = 0;
        }
    }

    /**
     * When the operator check fails, the dialog is shown only if the context is the main screen;
     * any other context gets no feedback, and no activity starts. Otherwise the stream itself is
     * parcelled into EXTRA_INTENT, and EXTRA_REPLACING is reused as the skip-banner flag.
     * getVideoStream and skipBanner read these same keys back on the receiving side.
     */
    public void Open(Context ctx, boolean skipBanner) {
        if (!TvApplication.isOperatorAllowed()) {
            if (ctx instanceof MainScreenActivity) {
                ((MainScreenActivity)ctx).showDialog(MainScreenActivity.DIALOG_UNSUPPORTED_OPERATOR);
            }
        } else {
            Intent intent = new Intent(ctx, FullscreenActivity.class);
            intent.putExtra(Intent.EXTRA_INTENT, this);
            if (skipBanner) {
                intent.putExtra(Intent.EXTRA_REPLACING, true);
            }
            ctx.startActivity(intent);
        }
    }

    public Session newSession(Context ctx, boolean useLowQuality) {
        return new Session(ctx, this, useLowQuality);
    }

    public static VideoStream getVideoStream(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * An absent flag reads as false, so only Open(ctx, true) makes the player skip the banner.
     */
    public static boolean skipBanner(Intent intent) {
        return intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
    }

    /**
     * Two streams are equal when both URLs match, with TextUtils.equals treating two nulls as
     * equal. Name, id, Guid and bitrates are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // isInstance accepts this object's class and its subclasses, and rejects null.
        if (!getClass().isInstance(o)) {
            return false;
        }
        VideoStream other = (VideoStream) o;
        return  TextUtils.equals(Url, other.Url)
                && TextUtils.equals(UrlLow, other.UrlLow);
    }

    /**
     * One playback attempt, created through newSession. It implements Runnable so that sendStats
     * can hand it to the background executor, where run builds and sends the stats request.
     */
    public static class Session implements Runnable {

        public final String Id;
        public final long TimeStart;
        private final VideoStream mStream;
        private final boolean mLowQuality;
        private final Context mContext;
        /**
         * Milliseconds from TimeStart to the first play(). Zero means play was never reached, and
         * sendStats then sends nothing.
         */
        private int mtBuffering;

        private static final String  PREF_SESSION_ID = "session_id";
        private static final String  PREF_STATS_URLS_TEMPLATE = "stats_urls_template";
        /**
         * Template with the version and language fields already filled in. run sets it lazily, and
         * setStatsUrlTemplate clears it so the next report rebuilds it from preferences.
         */
        private static String mStatisticsTemplate;
        /**
         * Current session number as text, set only by next and shared by all sessions.
         */
        private static String mSessionId;

        /**
         * Placeholders filled once, when the template is stored, with platform, device and unique
         * device id.
         */
        private static final String STATS_TEMPLATE_FIELDS_CONST[] = {
            "$OS",
            "$DEVICE",
            "$DID"
        };

        /**
         * Placeholders filled once per cached template, when run first builds mStatisticsTemplate.
         */
        private static final String STATS_TEMPLATE_FIELDS_STATIC[] = {
            "$VERSION",
            "$BUILD",
            "$LANGUAGE",
        };

        /**
         * Per-report placeholders. The value array built in run must keep this exact order, with
         * one value for each of the 15 entries.
         */
        private static final String STATS_TEMPLATE_FIELDS[] = {
            "$CHANNEL",
            "$VOD_CLIP",
            "$START",
            "$DURATION",
            "$BUFFERING",
            "$BANDWIDTH",
            "$FORMAT",
            "$SF",
            "$CONNECTION",
            "$GENDER",
            "$BIRTHDAY",
            "$SESSION",
            "$UNIQUEPLAYID",
            "$OID",
            "$TRAFFIC",
        };

        /**
         * Stores the template with $OS, $DEVICE and $DID already substituted and commits
         * synchronously. It then clears the cached copy, so the next run re-reads the new
         * template.
         */
        public static void setStatsUrlTemplate(Context ctx, String Url) {
            SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = pm.edit();
            editor.putString(PREF_STATS_URLS_TEMPLATE,
                TextUtils.replace(Url,
                                  STATS_TEMPLATE_FIELDS_CONST,
                                  new String [] { TvApplication.getPlatform(), TvApplication.getDevice(), TvApplication.getUniqueDeviceId() })
                    .toString());
            editor.commit();
            mStatisticsTemplate = null;
        }

        /**
         * Increments the persisted counter, so the first call with nothing stored gives 1. It
         * commits before publishing the value, so numbering continues across restarts.
         */
        public static void next(Context ctx) {
            SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(ctx);
            int idSession = pm.getInt(PREF_SESSION_ID, 0) + 1;
            SharedPreferences.Editor editor = pm.edit();
            editor.putInt(PREF_SESSION_ID, idSession);
            editor.commit();
            mSessionId = Integer.toString(idSession);
        }

        /**
         * Id is the device id followed by the nanosecond clock in base 36, so two sessions on one
         * device differ whenever that clock has moved. TimeStart is wall-clock milliseconds and is
         * the reference for both buffering and duration.
         */
        private Session(Context ctx, VideoStream Stream, boolean LowQuality) {
            mContext = ctx;
            mStream = Stream;
            mLowQuality = LowQuality;
            TimeStart = System.currentTimeMillis();
            Id = TvApplication.getUniqueDeviceId() + Long.toString(System.nanoTime(), 36);
        }

        /**
         * True when the URL for the chosen quality is null or empty. getUrl needs a non-null URL,
         * because it calls replace on it.
         */
        public boolean IsBadUrl() {
            return TextUtils.isEmpty(mLowQuality ? mStream.UrlLow : mStream.Url);
        }

        public String getUrl() {
            StringBuilder url = new StringBuilder(1000);
            // Every "$" in the stream URL is replaced by the key stored for the stream's package.
            // For example, ".../$/live" with key k becomes ".../k/live".
            url.append((mLowQuality ? mStream.UrlLow : mStream.Url)
                       .replace("$", PackagesInfo.getInstance().getKey(mStream.Package)));
            url.append("?pid=")
                .append(TvApplication.getPid())
                .append("&os=")
                .append(TvApplication.getPlatform())
                .append("&did=")
                .append(TvApplication.getDevice())
                .append("&uid=")
                .append(TvApplication.getUniqueDeviceId())
                .append("&sf=")
                .append(TvApplication.getStorefront())
                .append("&start=")
                .append(formatTimeStart())
                .append("&uniqueplayid=")
                .append(Id);
            // The version parameters are optional: if the package info can't be read, the URL is
            // returned without appv and build.
            try {
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                url.append("&appv=").append(pi.versionName)
                    .append("&build=").append(pi.versionCode);
            } catch(Throwable e) {
                e.printStackTrace();
            }
            return url.toString();
        }

        /**
         * Only the first call sets the value, so later calls (for example after a rebuffer) keep
         * the startup time. A call in the very millisecond of TimeStart yields zero, so the next
         * call measures again.
         */
        public void play() {
            if (mtBuffering <= 0) {
                mtBuffering = (int)(System.currentTimeMillis() - TimeStart);
            }
        }

        /**
         * Reports only sessions that reached play(). The request runs on the background executor,
         * off the caller's thread.
         */
        public void sendStats() {
            if (mtBuffering > 0) {
                TvApplication.getBackgroundExecutor().submit(this);
            }
        }

        @Override
        public void run() {
            // Any failure, such as an unreadable package, an encoding error or a network error,
            // ends the report after a stack trace. Nothing is retried.
            try {
                if (mStatisticsTemplate == null) {
                    String template = PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getString(PREF_STATS_URLS_TEMPLATE, null);
                    // No stored template means statistics are off. Nothing is sent, and the cache
                    // stays null so that a later report checks again.
                    if (TextUtils.isEmpty(template)) {
                        return;
                    }
                    PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    mStatisticsTemplate = TextUtils.replace(
                        template,
                        STATS_TEMPLATE_FIELDS_STATIC,
                        new String [] {
                            pi.versionName,
                            Integer.toString(pi.versionCode),
                            TvApplication.getLanguage()
                        })
                        .toString();
                }
                String Empty = "";
                String VodClip = (mStream.Guid == null) ? Empty : mStream.Guid;
                String Buffering = Integer.toString(mtBuffering);
                // Duration is measured when run executes, so it covers startup plus playback up to
                // the time the report is sent.
                String Duration = Integer.toString((int)(System.currentTimeMillis() - TimeStart));
                String Format = ChannelProvider.getPreferredFormat(mContext);
                String Connection = Empty;
                ConnectivityManager mgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (mgr != null) {
                    NetworkInfo netInfo = mgr.getActiveNetworkInfo();
                    // A connection is reported only for an available, connected network. Mobile
                    // networks report the subtype name; others report the type name, such as WIFI.
                    if (netInfo != null && netInfo.isAvailable() && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            Connection = netInfo.getSubtypeName();
                        } else {
                            Connection = netInfo.getTypeName();
                        }
                    }
                }
                String Gender;
                if (RegistrationPreferencesActivity.isGenderValid(mContext)) {
                    Gender = RegistrationPreferencesActivity.getGender(mContext);
                } else {
                    Gender = Empty;
                }
                String Birthday;
                // A year of zero or less means no birthday is known, and it is sent as an empty
                // value.
                int Year = RegistrationPreferencesActivity.getBirthday(mContext);
                if (Year > 0) {
                    Birthday = Integer.toString(Year);
                } else {
                    Birthday = Empty;
                }

                // Only the clip id and the connection name are URL-encoded; all other values are
                // inserted as they are.
                String StatsUrl = TextUtils.replace(mStatisticsTemplate, STATS_TEMPLATE_FIELDS,
                                        new String [] {
                                            Integer.toString(mStream.ChannelId),
                                            URLEncoder.encode(VodClip, "UTF-8"),
                                            formatTimeStart(),
                                            Duration,
                                            Buffering,
                                            Integer.toString(mLowQuality ? mStream.BitrateLow : mStream.Bitrate),
                                            Format,
                                            TvApplication.getStorefront(),
                                            URLEncoder.encode(Connection, "UTF-8"),
                                            Gender,
                                            Birthday,
                                            mSessionId,
                                            Id,
                                            Empty,
                                            Empty
                                            }).toString();
                
                // send stat
                HttpGet request = new HttpGet(StatsUrl);
                FileDownloadUtil.getHttpClient().execute(request);
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Formats TimeStart in local time as an ISO 8601 timestamp with its offset. For example,
         * gmtoff 19800 seconds gives 330 minutes and the suffix %2B05:30, while gmtoff -18000
         * gives -05:00. The plus sign is percent-encoded because the result goes into URL queries,
         * where a raw plus can be read as a space.
         */
        private String formatTimeStart() {
            Time tm = new Time();
            tm.set(TimeStart);
            int offset = Math.abs((int)tm.gmtoff) / 60;
            return String.format("%s%s%02d:%02d", tm.format("%Y-%m-%dT%H:%M:%S"),
                                 (tm.gmtoff < 0) ? "-" : "%2B", (offset / 60), (offset % 60));
        }

    }

    /**
     * Reads the two arrays in the order writeToParcel wrote them. Each field's index must match
     * the array literals there, so adding a field means changing both places.
     */
    private VideoStream(Parcel in) {
        int[] int_data = in.createIntArray();
        ChannelId = int_data[0];
        ChannelPosition = int_data[1];
        Bitrate = int_data[2];
        BitrateLow = int_data[3];
        Duration = int_data[4];

        String[] string_data = in.createStringArray();
        Name = string_data[0];
        Package = string_data[1];
        Logo = string_data[2];
        Url = string_data[3];
        UrlLow = string_data[4];
        Guid = string_data[5];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeIntArray(new int[] {ChannelId, ChannelPosition, Bitrate, BitrateLow, Duration});
        out.writeStringArray(new String[] {Name, Package, Logo, Url, UrlLow, Guid});
    }

    /**
     * Parcelable requires this creator; it lets getParcelableExtra rebuild the stream from the
     * parcel.
     */
    public static final Parcelable.Creator<VideoStream> CREATOR =
            new Parcelable.Creator<VideoStream>() {

                @Override
                public VideoStream createFromParcel(Parcel in) {

                    return new VideoStream(in);
                }

                @Override
                public VideoStream[] newArray(int size) {

                    return new VideoStream[size];
                }

            };
}
