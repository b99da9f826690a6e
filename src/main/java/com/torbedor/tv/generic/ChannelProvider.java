/*
 * Keeps a channel list parsed from XML, saves it in two parcel files and serves it through
 * in-memory cursors. ChannelsXmlParser turns SAX events into ChannelXmlInfo records. ParseChannels
 * sorts them by language priority and copies them into the column-style ChannelsStorage, while
 * LoadChannels restores storage and order from the files instead. Three ChannelsIndex objects hold
 * orderings of storage positions, with bit 15 as a disabled mark: the full order, the enabled-only
 * selection, and an editable copy that an edit cursor changes through respond commands until a
 * commit copies it back. Queries block until NotifyReady has run once, and notifications and
 * cursors read the static URIs set by setBaseUri.
 */
package com.torbedor.tv.generic;

import android.app.Activity;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.Xml;

import com.torbedor.tv.database.VideoStream;
import com.torbedor.tv.sync.PackagesInfo;
import com.torbedor.tv.sync.SyncUtil;
import com.torbedor.tv.utils.FileUtil;
import com.torbedor.tv.utils.FormatSupportUtil;
import com.torbedor.tv.utils.ParcelUtil;
import com.torbedor.tv.utils.StringUtils;
import com.norvolin.tv.app.BuildProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelProvider {
	// @formatter:off
	private static final String[] CURSOR = new String[]{ //
	/*00*/"name", //
	/*01*/"desc", //
	/*02*/"lang", //
	/*03*/"package", //
	/*04*/"high", //
	/*05*/"low", //
	/*06*/"logo", //
	/*07*/"preview", //
	/*08*/"flags", //
	/*09*/"bthigh", //
	/*10*/"bt", //
	/*11*/"enabled", //
	/*12*/"_id"//
	};
	// @formatter:on

	private static Uri mBaseUri;
	private static Uri mEditableUri;

	/**
	 * Column positions within CURSOR; the static getters below read cursors by these numbers.
	 */
	private static final int CURSOR_COLUMN_NAME = 0;
	private static final int CURSOR_COLUMN_DESC = 1;
	private static final int CURSOR_COLUMN_LANG = 2;
	private static final int CURSOR_COLUMN_PACKAGE = 3;
	private static final int CURSOR_COLUMN_URL = 4;
	private static final int CURSOR_COLUMN_URLLO = 5;
	private static final int CURSOR_COLUMN_LOGO = 6;
	private static final int CURSOR_COLUMN_PREVIEW = 7;
	/**
	 * CURSOR_COLUMN_STRINGS equals CURSOR_COLUMN_FLAGS: columns below 8 come from the string
	 * table, and columns from 8 on are numbers.
	 */
	private static final int CURSOR_COLUMN_STRINGS = 8;
	private static final int CURSOR_COLUMN_FLAGS = 8;
	private static final int CURSOR_COLUMN_BITRATE_HIGH = 9;
	private static final int CURSOR_COLUMN_BITRATE_LOW = 10;
	/**
	 * For this column getInt returns 0 for an enabled entry and a nonzero value for a disabled
	 * one.
	 */
	private static final int CURSOR_COLUMN_DISABLED = 11;
	private static final int CURSOR_COLUMN_ROWID = 12;

	/**
	 * Bits of the per-channel flags byte; ChannelsStorage.Save packs them into the top four bits
	 * of each stored id.
	 */
	private static final int CHANNEL_FLAG_VOD = 1;
	private static final int CHANNEL_FLAG_FREE = 2;

	private static final String STR_VAL_0 = "0";
	private static final String ATTR_VAL_MPEG4 = "rtsp-mp4a-mp4vsp";
	private static final String ATTR_VAL_H264 = "rtsp-mp4a-h264";

	private final Context mContext;
	/**
	 * Per-channel data in sorted XML order; every ChannelsIndex entry is a position into its
	 * arrays.
	 */
	private final ChannelsStorage mChannels = new ChannelsStorage();
	/**
	 * Every channel in display order, each entry a storage position with bit 15 set when disabled.
	 */
	private final ChannelsIndex mFullOrder = new ChannelsIndex();
	/**
	 * Only the enabled entries of mFullOrder, in the same order; rebuilt whenever mFullOrder
	 * changes.
	 */
	private final ChannelsIndex mSelected = new ChannelsIndex();
	/**
	 * Working copy changed by edit cursors; its array stays null until the first edit cursor is
	 * built, and a commit copies it into mFullOrder.
	 */
	private final ChannelsIndex mEditable = new ChannelsIndex();
	private volatile AtomicBoolean mDataReady = new AtomicBoolean();
	/**
	 * Set by ParseChannels and cleared by SaveChannels, so the storage file is written only after
	 * a fresh parse.
	 */
	private boolean mChannelsChanged;

	/**
	 * Mutable record filled by the parser while one channel element is open; compareTo puts higher
	 * language priority first.
	 */
	private static class ChannelXmlInfo implements Comparable<ChannelXmlInfo> {
		private static final String LNG_WW = "-ww";
		private static final String LNG_XX = "xx";

		int mId;
		byte mFlags;
		int mBitrate;
		int mBitrateLo;
		String mLang;
		String mName;
		String mDesc;
		String mPackage;
		String mUrl;
		String mUrlLo;
		String mLogo;
		String mPreview;
		/**
		 * Stays 0 when setLang finds no matching key; ParseChannels then starts the channel
		 * disabled if it has no saved place in the order.
		 */
		int mLanguagePriority;

		final void setId(int id) {
			mId = id;
		}

		final void setBitrate(int bt) {
			mBitrate = bt;
		}

		final void setBitrateLo(int bt) {
			mBitrateLo = bt;
		}

		final void setName(String s) {
			mName = s;
		}

		final void setDesc(String s) {
			mDesc = s;
		}

		final void setLogo(String s) {
			mLogo = s;
		}

		/**
		 * Once the channel is marked VOD, preview, URL and low URL from later elements are
		 * ignored.
		 */
		final void setPreview(String s) {
			if ((mFlags & CHANNEL_FLAG_VOD) == 0)
				mPreview = s;
		}

		final void setUrl(String s) {
			if ((mFlags & CHANNEL_FLAG_VOD) == 0)
				mUrl = s;
		}

		final void setUrlLo(String s) {
			if ((mFlags & CHANNEL_FLAG_VOD) == 0)
				mUrlLo = s;
		}

		/**
		 * Each name is followed by a semicolon, so names "a" then "b" give "a;b;".
		 */
		final void addPackage(String s) {
			if (mPackage == null) {
				mPackage = s;
			} else {
				mPackage += s;
			}
			mPackage += ";";
		}

		/**
		 * Marks the channel as VOD, replacing the URL and dropping any low URL and preview
		 * gathered before; bitrates stay as they were.
		 */
		final void setUrlMrss(String s) {
			mUrl = s;
			mUrlLo = mPreview = null;
			mFlags |= CHANNEL_FLAG_VOD;
		}

		final void setFree(boolean free) {
			if (free) {
				mFlags |= CHANNEL_FLAG_FREE;
			} else {
				mFlags &= ~CHANNEL_FLAG_FREE;
			}
		}

		/**
		 * Tries keys in order and stops at the first hit: the lowercased language; then the
		 * language plus "-ww" when international is set and not "0"; then "xx-ww" under the same
		 * condition; then "xx". For lang "EN" with international "1" the keys are "en", "en-ww",
		 * "xx-ww", "xx".
		 */
		final void setLang(String lng, String international, HashMap<String, Integer> LngMap) {
			Integer priority;
			final boolean ww = !(TextUtils.isEmpty(international) || international.equals(STR_VAL_0));
			// An empty language leaves mLang null and goes straight to the fallback keys.
			if (!TextUtils.isEmpty(lng)) {
				mLang = lng.toLowerCase();
				priority = LngMap.get(mLang);
				if (priority != null) {
					mLanguagePriority = priority;
					return;
				} else if (ww) {
					priority = LngMap.get(mLang + LNG_WW);
					if (priority != null) {
						mLanguagePriority = priority;
						return;
					}
				}
			}
			if (ww) {
				priority = LngMap.get(LNG_XX + LNG_WW);
				if (priority != null) {
					mLanguagePriority = priority;
					return;
				}
			}
			priority = LngMap.get(LNG_XX);
			if (priority != null) {
				mLanguagePriority = priority;
			}
		}

		/**
		 * Subtracts this from other, so a sorted list has the highest priority first;
		 * Collections.sort is stable, so equal priorities keep their XML order.
		 */
		@Override
		public int compareTo(ChannelXmlInfo other) {
			return other.mLanguagePriority - this.mLanguagePriority;
		}
	}

	/**
	 * Column-style store: position p owns mId[p] and mFlags[p], bitrates at 2p (high) and 2p+1
	 * (low), and eight strings at 8p to 8p+7 in cursor column order.
	 */
	private static class ChannelsStorage {
		private static final int FILE_SIGN = 0x19101801;
		private static final String FILE_NAME = "channels";

		int[] mId;
		char[] mBitrate;
		String[] mString;
		byte[] mFlags;

		void Load(ArrayList<ChannelXmlInfo> XmlChannels) {
			final int ctItems = XmlChannels.size();
			mString = new String[ctItems << 3];
			mId = new int[ctItems];
			mBitrate = new char[ctItems << 1];
			mFlags = new byte[ctItems];
			int strIdx = -1;
			int btIdx = -1;
			for (int i = 0; i < ctItems; i++) {
				ChannelXmlInfo xci = XmlChannels.get(i);
				mString[++strIdx] = xci.mName;
				mString[++strIdx] = xci.mDesc;
				mString[++strIdx] = xci.mLang;
				mString[++strIdx] = xci.mPackage;
				mString[++strIdx] = xci.mUrl;
				mString[++strIdx] = xci.mUrlLo;
				mString[++strIdx] = xci.mLogo;
				mString[++strIdx] = xci.mPreview;
				mId[i] = xci.mId;
				// The char cast keeps only the low 16 bits, so a bitrate of 70000 is stored as
				// 4464.
				mBitrate[++btIdx] = (char) xci.mBitrate;
				mBitrate[++btIdx] = (char) xci.mBitrateLo;
				mFlags[i] = xci.mFlags;
			}
		}

		boolean Load(Context ctx) {
			int ctItems = 0;
			final Parcel p = ParcelUtil.Unpack(FileUtil.makeFile(ctx, FILE_NAME), 0x10000);
			try {
				// A wrong signature returns false before any array is replaced.
				if (p.readInt() != FILE_SIGN)
					return false;
				mId = p.createIntArray();
				mBitrate = p.createCharArray();
				mString = p.createStringArray();
				if (mString == null || mBitrate == null || mId == null)
					return false;
				// Save stores the flags in the top four bits of each id, so they are split off
				// here and ids keep 28 bits; 0x20000005 becomes flags 2 and id 5.
				ctItems = mId.length;
				mFlags = new byte[ctItems];
				for (int i = 0; i < ctItems; i++) {
					mFlags[i] = (byte) (mId[i] >>> 28);
					mId[i] &= 0xFFFFFFF;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				p.recycle();
			}
			// True only when at least one channel was read.
			return ctItems > 0;
		}

		/**
		 * Writes the signature, ids with flags in bits 28-31, bitrates and strings; ids must fit
		 * in 28 bits for Load to split them back out.
		 */
		void Save(Context ctx) {
			final int ctItems = mId.length;
			final int[] intData = new int[ctItems];
			// Packs into a copy so mId keeps plain ids.
			System.arraycopy(mId, 0, intData, 0, ctItems);
			for (int i = 0; i < ctItems; i++) {
				intData[i] |= mFlags[i] << 28;
			}
			final Parcel p = Parcel.obtain();
			p.writeInt(FILE_SIGN);
			p.writeIntArray(intData);
			p.writeCharArray(mBitrate);
			p.writeStringArray(mString);
			ParcelUtil.Pack(p, FileUtil.makeFile(ctx, FILE_NAME));
			p.recycle();
		}
	}

	/**
	 * Ordering of storage positions: each short holds a position in its low 15 bits and a disabled
	 * mark in bit 15, which makes disabled entries negative.
	 */
	private static class ChannelsIndex {
		private static final int FILE_SIGN = 0x20101311;
		private static final String FILE_NAME = "index";

		short[] mIndex;

		/**
		 * The short is sign-extended, so a disabled entry gives -32768 and an enabled one gives 0.
		 */
		int IsChannelDisabled(int i) {
			return mIndex[i] & ~0x7FFF;
		}

		void Switch(int i) {
			mIndex[i] ^= (1 << 15);
		}

		void EnableAll() {
			final int n = mIndex.length;
			for (int i = 0; i < n; i++) {
				mIndex[i] &= ~(1 << 15);
			}
		}

		void DisableAll() {
			final int n = mIndex.length;
			for (int i = 0; i < n; i++) {
				mIndex[i] |= (1 << 15);
			}
		}

		/**
		 * Moves the entry whose channel id is idTarget to newPos and shifts the others. It returns
		 * false and leaves the index as it was when newPos is out of range, the entry is already
		 * there or the id is not found. Moving D to 1 in [A,B,C,D] copies A to 0, skips slot 1,
		 * puts B and C at 2 and 3, then D at 1, giving [A,D,B,C].
		 */
		boolean MoveChannelToPos(int idTarget, int newPos, int[] idChannels) {
			final int ctChannels = mIndex.length;

			if ((ctChannels <= newPos) || (newPos < 0))
				return false;

			int oldPos = -1;

			final short[] newIndex = new short[ctChannels];
			for (int i = 0, j = 0; i < ctChannels; i++) {
				if (idChannels[mIndex[i] & 0x7FFF] == idTarget) {
					if (i == newPos)
						return false;
					oldPos = i;
				} else {
					if (j == newPos)
						j++;
					// Every entry kept and the free slot fill the index only when the id is absent.
					if (j == ctChannels)
						return false;
					newIndex[j++] = mIndex[i];
				}
			}

			if (oldPos < 0)
				return false; // element not found

			// The moved entry keeps its disabled bit.
			newIndex[newPos] = mIndex[oldPos];
			mIndex = newIndex;
			return true;
		}

		/**
		 * Turns positions into channel ids; bit 31 is copied from the sign-extended short, so
		 * disabled ids come out with bit 31 set. This form survives reloads that move storage
		 * positions.
		 */
		int[] getIndex(int[] ChannelId) {
			final int ctChannels = mIndex.length;
			final int[] idx = new int[ctChannels];
			for (int i = 0; i < ctChannels; i++) {
				int j = mIndex[i];
				idx[i] = (j & 0x80000000) | ChannelId[j & 0x7FFF];
			}
			return idx;
		}

		/**
		 * Rebuilds the order from a saved id list. Known ids keep their saved order and fill the
		 * tail, and unknown ids and repeats are skipped; storage positions not in the list fill
		 * the front in ascending order. Returns the enabled count. With storage ids [10,20,30] and
		 * Index [30, 10 with bit 31 set] the result is 20, 30, then a disabled 10, with 2 enabled.
		 */
		int setIndex(int[] Index, int[] ChannelId, SparseIntArray IdToIndex, List<ChannelXmlInfo> Src) {
			final int ctChannels = ChannelId.length;
			int ctEnabled;
			int channelIdx;
			int id;
			int i;
			int j;

			mIndex = new short[ctChannels];

			final boolean[] Used = new boolean[ctChannels];
			i = ctEnabled = ctChannels;

			for (j = Index.length - 1; j >= 0; j--) {
				id = Index[j];
				// Bit 31 is the disabled mark written by getIndex; ids absent from storage map to
				// -1 and are dropped.
				if ((channelIdx = IdToIndex.get(id & 0x7FFFFFFF, -1)) >= 0)
					if (!Used[channelIdx]) {
						Used[channelIdx] = true;
						mIndex[--i] = (short) channelIdx;
						if (id < 0) {
							mIndex[i] |= (1 << 15);
							ctEnabled--;
						}
					}
			}

			// Used positions plus unused ones equal ctChannels, so i reaches 0 as the last slot is
			// filled.
			for (j = Used.length - 1; j >= 0; j--) {
				if (i > 0) {
					// With Src null every new channel is enabled; otherwise a new channel whose
					// language priority is not above 0 starts disabled.
					if (!Used[j])
						if ((Src == null) || (Src.get(j).mLanguagePriority > 0))
							mIndex[--i] = (short) j;
						else {
							mIndex[--i] = (short) (j | (1 << 15));
							ctEnabled--;
						}
				} else
					break;
			}

			return ctEnabled;
		}

		/**
		 * Reuses the array when lengths match; a source without an array leaves this index
		 * unchanged.
		 */
		void copyFrom(ChannelsIndex other) {
			if (other.mIndex != null) {
				final int ctItems = other.mIndex.length;
				if ((mIndex == null) || (mIndex.length != ctItems))
					mIndex = new short[ctItems];
				System.arraycopy(other.mIndex, 0, mIndex, 0, ctItems);
			}
		}

		/**
		 * The array is sized by ctEnabled and filled with other's non-negative entries, so
		 * ctEnabled must equal their count, as setIndex returns it.
		 */
		void copyEnabledFrom(ChannelsIndex other, int ctEnabled) {
			short idx;

			if ((mIndex == null) || (mIndex.length != ctEnabled))
				mIndex = new short[ctEnabled];

			// Reused as the last written slot, starting before the first.
			ctEnabled = -1;
			final int n = other.mIndex.length;
			for (int j = 0; j < n; j++)
				if ((idx = other.mIndex[j]) >= 0)
					mIndex[++ctEnabled] = idx;
		}

		void copyEnabledFrom(ChannelsIndex other) {
			int ctEnabled = 0;
			final int ctChannels = other.mIndex.length;
			for (int i = 0; i < ctChannels; i++)
				if (other.mIndex[i] >= 0)
					ctEnabled++;

			copyEnabledFrom(other, ctEnabled);
		}

		/**
		 * Maps channel id to storage position; a repeated id keeps its last position.
		 */
		static SparseIntArray prepareIDsMap(int[] ChannelId) {
			final int ctChannels = ChannelId.length;
			final SparseIntArray IDsMap = new SparseIntArray(ctChannels);
			for (int i = 0; i < ctChannels; i++) {
				IDsMap.put(ChannelId[i], i);
			}
			return IDsMap;
		}

		static void saveIndex(int[] Index, Context ctx) {
			final Parcel p = Parcel.obtain();
			p.writeInt(FILE_SIGN);
			p.writeIntArray(Index);
			ParcelUtil.Save(p, FileUtil.makeFile(ctx, FILE_NAME));
			p.recycle();
		}

		/**
		 * Returns an empty array when reading fails or the signature differs, so setIndex then
		 * treats every channel as new.
		 */
		static int[] loadIndex(Context ctx) {
			int[] ChannelIDs = null;
			final Parcel p = ParcelUtil.Load(FileUtil.makeFile(ctx, FILE_NAME), 0x1000);
			try {
				if (p.readInt() == FILE_SIGN)
					ChannelIDs = p.createIntArray();
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				p.recycle();
			}
			return (ChannelIDs == null) ? new int[0] : ChannelIDs;
		}
	}

	/**
	 * Both orders start with one shared zero-length array, so getIndex on a first parse reads no
	 * storage; mEditable has no array yet.
	 */
	ChannelProvider(Context context) {
		mContext = context;
		short[] emptyIndex = new short[0];
		mFullOrder.mIndex = emptyIndex;
		mSelected.mIndex = emptyIndex;
	}

	void NotifyReady() {
		// After the first query sets the latch to null, further notifications are no-ops. The
		// field is read once, since a query may clear it at any time.
		final AtomicBoolean dataReady = mDataReady;
		if (dataReady != null)
			synchronized (dataReady) {
				dataReady.set(true);
				dataReady.notifyAll();
			}
	}

	void NotifyUpdate() {
		mContext.getContentResolver().notifyChange(mBaseUri, null);
	}

	/**
	 * Blocks until NotifyReady has run, then gives the edit cursor for a null selection and the
	 * enabled-only cursor for any other.
	 */
	Cursor query(String selection) {
		final AtomicBoolean dataReady = mDataReady;
		if (dataReady != null) {
			synchronized (dataReady) {
				try {
					if (!dataReady.get())
						dataReady.wait();
				} catch (Throwable t) {
				}
			}
			// This write is not synchronized. Concurrent first queries and NotifyReady each read
			// the field once, into a local, so its clearing cannot reach them between check and use.
			mDataReady = null;
		}

		return (selection == null) ? new ChannelEditCursor(mEditableUri) : new ChannelCursor(mSelected, mBaseUri);
	}

	/**
	 * Replaces storage only if the XML yields at least one channel; with none, nothing changes and
	 * no readiness is signalled here. Current orders are turned into id lists first, because their
	 * positions refer to the old storage. A non-numeric id or bt attribute throws
	 * NumberFormatException out of the parse before any state changes.
	 */
	void ParseChannels(InputStream inputStream, String[] Languages) throws IOException, SAXException {
		ChannelsXmlParser parser = new ChannelsXmlParser(mContext, Languages);
		Xml.parse(inputStream, Xml.Encoding.UTF_8, parser);
		if (parser.channels.size() > 0) {
			int[] FullIndex = mFullOrder.getIndex(mChannels.mId);
			int[] editableIndex = null;
			if (mEditable.mIndex != null) {
				editableIndex = mEditable.getIndex(mChannels.mId);
			}

			// Sorting before Load sets storage positions by priority, so channels without a saved
			// place fill the front in priority order.
			Collections.sort(parser.channels);
			mChannels.Load(parser.channels);
			SparseIntArray IDsMap = ChannelsIndex.prepareIDsMap(mChannels.mId);
			// setIndex runs first, and its enabled count sizes the selected copy.
			mSelected.copyEnabledFrom(mFullOrder, mFullOrder.setIndex(FullIndex, mChannels.mId, IDsMap, parser.channels));
			if (editableIndex != null) {
				mEditable.setIndex(editableIndex, mChannels.mId, IDsMap, parser.channels);
			}
			mChannelsChanged = true;
			NotifyUpdate();
			NotifyReady();
		}
	}

	/**
	 * Restores from files with Src null, so ids missing from the saved order start enabled;
	 * readiness is signalled even when loading fails, so waiting queries return a cursor that may
	 * be empty.
	 */
	boolean LoadChannels() {
		final boolean ChannelsLoaded = mChannels.Load(mContext);
		if (ChannelsLoaded) {
			mSelected.copyEnabledFrom(mFullOrder, mFullOrder.setIndex(ChannelsIndex.loadIndex(mContext),
					mChannels.mId, ChannelsIndex.prepareIDsMap(mChannels.mId), null));
			NotifyUpdate();
		}

		NotifyReady();
		return ChannelsLoaded;
	}

	/**
	 * Order changes alone are saved by UpdateOrder instead.
	 */
	void SaveChannels() {
		if (mChannelsChanged) {
			mChannelsChanged = false;
			mChannels.Save(mContext);
			ChannelsIndex.saveIndex(mFullOrder.getIndex(mChannels.mId), mContext);
		}
	}

	/**
	 * Compares raw entries, disabled bits included, so toggling one channel counts as a change;
	 * the storage file is not rewritten.
	 */
	void UpdateOrder() {
		if (mEditable.mIndex != null && !Arrays.equals(mFullOrder.mIndex, mEditable.mIndex)) {
			mFullOrder.copyFrom(mEditable);
			mSelected.copyEnabledFrom(mFullOrder);
			NotifyUpdate();
			ChannelsIndex.saveIndex(mFullOrder.getIndex(mChannels.mId), mContext);
		}
	}

	/**
	 * Cursor over mEditable that also takes edit commands through respond.
	 */
	private class ChannelEditCursor extends ChannelCursor {
		/**
		 * IntArgCmd carries -1 to -4 for the bulk commands or a row position to toggle; -5 is the
		 * default when the key is absent.
		 */
		private static final int CMD_INVALID = -5;
		private static final String CMD_MOVE = "moveItem";
		private static final int CMD_RESET = -4;
		private static final int CMD_COMMIT = -3;
		private static final int CMD_DISABLE_ALL = -2;
		private static final int CMD_ENABLE_ALL = -1;
		private static final String CMD_SIMPLE = "IntArgCmd";

		/**
		 * The first edit cursor copies the full order into mEditable; later ones reuse it with any
		 * pending edits.
		 */
		ChannelEditCursor(Uri NotificationUri) {
			super(mEditable, NotificationUri);
			if (mEditable.mIndex == null) {
				mEditable.copyFrom(mFullOrder);
			}
		}

		@Override
		public Bundle respond(Bundle extras) {
			final int arg = extras.getInt(CMD_SIMPLE, CMD_INVALID);
			Bundle ret = null;
			// Values above -5 are commands or positions; anything else, including a missing key,
			// goes on to the move command.
			if (arg > CMD_INVALID) {
				switch (arg) {
				case CMD_ENABLE_ALL:
					mIndex.EnableAll();
					break;
				case CMD_DISABLE_ALL:
					mIndex.DisableAll();
					break;
				case CMD_RESET:
					mIndex.copyFrom(mFullOrder);
					break;
				case CMD_COMMIT:
					// UpdateOrder notifies the base URI itself when the order changed; this cursor
					// gets no onChange.
					UpdateOrder();
					return ret;
				default:
					// Any other value is a row position in the editable order, whose disabled bit
					// is flipped.
					mIndex.Switch(arg);
					break;
				}
				onChange(true);
			} else {
				int[] cmdMove = extras.getIntArray(CMD_MOVE);
				// The array holds the channel id and then the target position, as MoveChannel
				// writes them.
				if (cmdMove != null && cmdMove.length > 1) {
					if (mIndex.MoveChannelToPos(cmdMove[0], cmdMove[1], mChannels.mId)) {
						onChange(true);
					}
				} else {
					// Bundles with neither command go to the base implementation.
					ret = super.respond(extras);
				}
			}
			return ret;
		}
	}

	/**
	 * Maps row mPos through an index to storage; it holds the ChannelsIndex object, not its array,
	 * so moves and resets that replace the array show on the next read.
	 */
	private class ChannelCursor extends AbstractCursor {
		protected final ChannelsIndex mIndex;

		ChannelCursor(ChannelsIndex idx, Uri NotificationUri) {
			mIndex = idx;
			setNotificationUri(mContext.getContentResolver(), NotificationUri);
		}

		@Override
		public String[] getColumnNames() {
			return CURSOR;
		}

		@Override
		public int getCount() {
			return mIndex.mIndex.length;
		}

		@Override
		public short getShort(int column) {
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
			return getInt(column);
		}

		/**
		 * Numeric columns only; string columns fall to the default and give 0.
		 */
		@Override
		public int getInt(int column) {
			int n;
			switch (column) {
			case CURSOR_COLUMN_ROWID:
				n = mChannels.mId[mIndex.mIndex[mPos] & 0x7FFF];
				break;
			case CURSOR_COLUMN_DISABLED:
				n = mIndex.IsChannelDisabled(mPos);
				break;
			case CURSOR_COLUMN_BITRATE_LOW:
				// Bitrates are interleaved per position: high at 2p, low at 2p+1.
				n = mChannels.mBitrate[((mIndex.mIndex[mPos] & 0x7FFF) << 1) + 1];
				break;
			case CURSOR_COLUMN_BITRATE_HIGH:
				n = mChannels.mBitrate[(mIndex.mIndex[mPos] & 0x7FFF) << 1];
				break;
			case CURSOR_COLUMN_FLAGS:
				n = mChannels.mFlags[mIndex.mIndex[mPos] & 0x7FFF];
				break;
			default:
				n = 0;
				break;
			}
			return n;
		}

		/**
		 * Columns 0 to 7 come from the string table at 8p plus the column; numeric columns come
		 * back as decimal text, so a disabled entry gives "-32768" for column 11.
		 */
		@Override
		public String getString(int column) {
			return (column < CURSOR_COLUMN_STRINGS) ? mChannels.mString[((mIndex.mIndex[mPos] & 0x7FFF) << 3) + column]
					: Long.toString(getLong(column));
		}

		/**
		 * An empty string counts as null; numeric columns never do.
		 */
		@Override
		public boolean isNull(int column) {
			return (column < CURSOR_COLUMN_STRINGS) ? TextUtils.isEmpty(mChannels.mString[((mIndex.mIndex[mPos] & 0x7FFF) << 3)
					+ column]) : false;
		}
	}

	/**
	 * SelectedOnly sends "_id" as selection and otherwise null; query answers a null selection
	 * with the edit cursor and any other with the enabled-only cursor.
	 */
	public static Cursor managedQuery(Activity context, boolean SelectedOnly) {
		return context.managedQuery(mBaseUri, null, SelectedOnly ? "_id" : null, null, null);
	}

	/**
	 * These getters read fixed column positions, so they work on any cursor laid out like CURSOR.
	 */
	public static int getChannelId(Cursor c) {
		return c.getInt(CURSOR_COLUMN_ROWID);
	}

	public static int getChannelBitrate(Cursor c) {
		return c.getInt(CURSOR_COLUMN_BITRATE_HIGH);
	}

	public static int getChannelBitrateLo(Cursor c) {
		return c.getInt(CURSOR_COLUMN_BITRATE_LOW);
	}

	public static boolean isChannelVOD(Cursor c) {
		return (c.getInt(CURSOR_COLUMN_FLAGS) & CHANNEL_FLAG_VOD) != 0;
	}

	public static boolean isChannelFree(Cursor c) {
		return (c.getInt(CURSOR_COLUMN_FLAGS) & CHANNEL_FLAG_FREE) != 0;
	}

	/**
	 * Relies on column 11 giving 0 for enabled entries.
	 */
	public static boolean isChannelEnabled(Cursor c) {
		return c.getInt(CURSOR_COLUMN_DISABLED) == 0;
	}

	/**
	 * Full builds allow every channel; others check the semicolon-joined package list built by
	 * addPackage.
	 */
	public static boolean isChannelAvailable(Cursor c) {
		return BuildProperties.isFull() ? true : PackagesInfo.getInstance().isPackageAllowed(c.getString(CURSOR_COLUMN_PACKAGE));
	}

	public static String getChannelName(Cursor c) {
		return c.getString(CURSOR_COLUMN_NAME);
	}

	public static String getChannelDesc(Cursor c) {
		return c.getString(CURSOR_COLUMN_DESC);
	}

	public static String getChannelLang(Cursor c) {
		return c.getString(CURSOR_COLUMN_LANG);
	}

	public static String getChannelPkg(Cursor c) {
		return c.getString(CURSOR_COLUMN_PACKAGE);
	}

	public static String getChannelUrl(Cursor c) {
		return c.getString(CURSOR_COLUMN_URL);
	}

	public static String getChannelUrlLo(Cursor c) {
		return c.getString(CURSOR_COLUMN_URLLO);
	}

	public static String getChannelLogo(Cursor c) {
		return c.getString(CURSOR_COLUMN_LOGO);
	}

	public static String getChannelPreview(Cursor c) {
		return c.getString(CURSOR_COLUMN_PREVIEW);
	}

	/**
	 * The command helpers only send bundles through respond; they act on an edit cursor, and other
	 * cursors hand them to the base implementation.
	 */
	public static void Commit(Cursor c) {
		SwitchChannel(c, ChannelEditCursor.CMD_COMMIT);
	}

	public static void ResetChanges(Cursor c) {
		SwitchChannel(c, ChannelEditCursor.CMD_RESET);
	}

	public static void EnableAllChannels(Cursor c) {
		SwitchChannel(c, ChannelEditCursor.CMD_ENABLE_ALL);
	}

	public static void DisableAllChannels(Cursor c) {
		SwitchChannel(c, ChannelEditCursor.CMD_DISABLE_ALL);
	}

	/**
	 * pos is a row position in the edit cursor, not a channel id; -1 to -4 are taken by the bulk
	 * commands.
	 */
	public static void SwitchChannel(Cursor c, int pos) {
		Bundle cmd = new Bundle(1);
		cmd.putInt(ChannelEditCursor.CMD_SIMPLE, pos);
		c.respond(cmd);
	}

	/**
	 * The id is narrowed to int to match the int ids in storage.
	 */
	public static void MoveChannel(Cursor c, long idChannel, int posNew) {
		Bundle cmd = new Bundle(2);
		cmd.putIntArray(ChannelEditCursor.CMD_MOVE, new int[]{(int) idChannel, posNew});
		c.respond(cmd);
	}

	/**
	 * Sets the static URIs that notifications and new cursors read.
	 */
	public static void setBaseUri(Uri uri) {
		mBaseUri = uri;
		mEditableUri = Uri.withAppendedPath(uri, "edit");
	}

	/**
	 * Url elements must carry this format to be used.
	 */
	public static String getPreferredFormat(Context applicationContext) {
		return FormatSupportUtil.checkH264Support(applicationContext) ? ATTR_VAL_H264 : ATTR_VAL_MPEG4;
	}

	/**
	 * Fills one ChannelXmlInfo per channel element. startElement looks up a handler by lowercased
	 * local name, and its processAttr reads attributes and returns a text handler or null.
	 * characters gathers text only while a text handler is set, and endElement passes on the
	 * trimmed text.
	 */
	private static class ChannelsXmlParser extends DefaultHandler {
		private final String ELEMENT_CHANNEL = "channel";
		private final String ELEMENT_PACKAGE = "package";
		private final String ELEMENT_NAME = "name";
		private final String ELEMENT_DESC = "desc";
		private final String ELEMENT_LOGO = "logo";
		private final String ELEMENT_PREVIEW = "preview";
		private final String ELEMENT_URL = "url";
		private final String ELEMENT_CAST_URLS_TEMPLATE = "cast_urls_template";
		private final String ELEMENT_STATS_URLS_TEMPLATE = "stats_url_template";
		private final String ATTR_ID = "id";
		private final String ATTR_FREE = "free";
		private final String ATTR_LANG = "lang";
		private final String ATTR_NAME = "name";
		private final String ATTR_WIDTH = "width";
		private final String ATTR_TYPE = "type";
		private final String ATTR_LOW = "low";
		private final String ATTR_FORMAT = "format";
		private final String ATTR_INTERNATIONAL = "international";
		private final String ATTR_BITRATE = "bt";
		private final String ATTR_VAL_160 = "160";
		private final String ATTR_VAL_MRSS = "mrss";
		private final String ATTR_LOGO_WIDTH;
		private final String ATTR_VAL_FORMAT;

		private final HashMap<String, XMLAttrHandler> XMLElements;
		private XMLTextHandler TextHandler;
		private final StringBuilder elementText = new StringBuilder();

		private ArrayList<ChannelXmlInfo> channels = new ArrayList<ChannelXmlInfo>();
		private ChannelXmlInfo currentChannel = new ChannelXmlInfo();

		ChannelsXmlParser(final Context context, final String[] Languages) {
			super();

			// Earlier languages get higher priority: of three, the first gets 3 and the last 1. A
			// repeated language keeps the later, lower value, and since setLang looks up lowercase
			// keys only lowercase entries can match.
			final int ctLanguages = (Languages == null) ? 0 : Languages.length;
			final HashMap<String, Integer> LanguagePriority = new HashMap<String, Integer>(ctLanguages);
			for (int i = 0; i < ctLanguages; i++) {
				LanguagePriority.put(Languages[i], ctLanguages - i);
			}

			// Only logos whose width attribute equals the icon width, as text, are kept.
			ATTR_LOGO_WIDTH = String.valueOf(TvApplication.getIconWidth());
			ATTR_VAL_FORMAT = getPreferredFormat(context);

			XMLElements = new HashMap<String, XMLAttrHandler>(8);
			XMLElements.put(ELEMENT_CHANNEL, new XMLAttrHandler() {
				@Override
				public XMLTextHandler processAttr(ChannelXmlInfo channel, Attributes attr) {
					String attrValue = attr.getValue(ATTR_ID);
					if (attrValue != null)
						channel.setId(Integer.parseInt(attrValue));
					// Any value but "0" marks the channel free.
					attrValue = attr.getValue(ATTR_FREE);
					if (attrValue != null)
						channel.setFree(!attrValue.equals(STR_VAL_0));
					channel.setLang(attr.getValue(ATTR_LANG), attr.getValue(ATTR_INTERNATIONAL), LanguagePriority);
					return null;
				}
			});
			XMLElements.put(ELEMENT_PACKAGE, new XMLAttrHandler() {
				@Override
				public XMLTextHandler processAttr(ChannelXmlInfo channel, Attributes attr) {
					final String attrValue = attr.getValue(ATTR_NAME);
					if (attrValue != null)
						channel.addPackage(attrValue);
					return null;
				}
			});
			XMLElements.put(ELEMENT_NAME, new XMLElementHandler() {
				@Override
				public void processText(ChannelXmlInfo channel, String text) {
					channel.setName(text);
				}
			});
			XMLElements.put(ELEMENT_DESC, new XMLElementHandler() {
				@Override
				public void processText(ChannelXmlInfo channel, String text) {
					channel.setDesc(text);
				}
			});
			XMLElements.put(ELEMENT_LOGO, new XMLElementHandler() {
				@Override
				public XMLTextHandler processAttr(ChannelXmlInfo channel, Attributes attr) {
					final String attrValue = attr.getValue(ATTR_WIDTH);
					// Returning null skips the text of logos of other widths.
					return ((attrValue != null) && attrValue.equals(ATTR_LOGO_WIDTH)) ? this : null;
				}

				@Override
				public void processText(ChannelXmlInfo channel, String text) {
					channel.setLogo(StringUtils.convertUrl(text));
				}
			});
			XMLElements.put(ELEMENT_PREVIEW, new XMLElementHandler() {
				@Override
				public XMLTextHandler processAttr(ChannelXmlInfo channel, Attributes attr) {
					final String attrValue = attr.getValue(ATTR_WIDTH);
					return ((attrValue != null) && attrValue.equals(ATTR_VAL_160)) ? this : null;
				}

				@Override
				public void processText(ChannelXmlInfo channel, String text) {
					channel.setPreview(StringUtils.convertUrl(text));
				}
			});
			XMLElements.put(ELEMENT_URL, new XMLElementHandler() {
				private final XMLTextHandler UrlLo = new XMLTextHandler() {
					@Override
					public void processText(ChannelXmlInfo channel, String text) {
						channel.setUrlLo(StringUtils.convertUrl(text));
					}
				};
				private final XMLTextHandler UrlHi = new XMLTextHandler() {
					@Override
					public void processText(ChannelXmlInfo channel, String text) {
						channel.setUrl(StringUtils.convertUrl(text));
					}
				};

				@Override
				public XMLTextHandler processAttr(ChannelXmlInfo channel, Attributes attr) {
					XMLTextHandler result = null;
					String attrValue;
					// An mrss url makes the channel VOD; other urls are used only in the preferred
					// format, and the low attribute picks the high or low slot. For bt="800"
					// low="1" the low bitrate becomes 800 and the text goes to the low URL.
					if ((attrValue = attr.getValue(ATTR_TYPE)) != null && attrValue.equalsIgnoreCase(ATTR_VAL_MRSS)) {
						result = this;
					} else {
						if (ATTR_VAL_FORMAT.equals(attr.getValue(ATTR_FORMAT))) {
							int bitrate;

							attrValue = attr.getValue(ATTR_BITRATE);
							// A missing bt gives 0; a non-numeric one throws
							// NumberFormatException.
							bitrate = (attrValue == null) ? 0 : Integer.parseInt(attrValue);

							attrValue = attr.getValue(ATTR_LOW);
							if ((attrValue == null) || attrValue.equals(STR_VAL_0)) {
								channel.setBitrate(bitrate);
								result = UrlHi;
							} else {
								channel.setBitrateLo(bitrate);
								result = UrlLo;
							}
						}
					}
					return result;
				}

				@Override
				public void processText(ChannelXmlInfo channel, String text) {
					channel.setUrlMrss(StringUtils.convertUrl(text));
				}
			});
			// These two elements write settings through the context rather than into the channel
			// record.
			XMLElements.put(ELEMENT_CAST_URLS_TEMPLATE, new XMLElementHandler() {
				@Override
				public void processText(ChannelXmlInfo channel, String text) {
					SyncUtil.setCastUrlsTemplate(context, StringUtils.convertUrl(text));
				}
			});
			XMLElements.put(ELEMENT_STATS_URLS_TEMPLATE, new XMLElementHandler() {
				@Override
				public void processText(ChannelXmlInfo channel, String text) {
					VideoStream.Session.setStatsUrlTemplate(context, StringUtils.convertUrl(text));
				}
			});
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Unknown elements clear the text handler, so their text is not collected.
			XMLAttrHandler AttrHandler = XMLElements.get(localName.toLowerCase());
			TextHandler = (AttrHandler == null) ? null : AttrHandler.processAttr(currentChannel, attributes);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (TextHandler != null)
				elementText.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (TextHandler != null) {
				// An element with no text leaves its field untouched, though attribute effects
				// such as a bitrate remain.
				if (elementText.length() > 0) {
					TextHandler.processText(currentChannel, elementText.toString().trim());
					elementText.setLength(0);
				}
				TextHandler = null;
			}
			// Closing a channel element commits the record and starts a new one, so elements
			// between channels write into the next record.
			if (localName.equalsIgnoreCase(ELEMENT_CHANNEL)) {
				channels.add(currentChannel);
				currentChannel = new ChannelXmlInfo();
			}
		}

		protected interface XMLAttrHandler {
			public XMLTextHandler processAttr(ChannelXmlInfo channel, Attributes attr);
		}

		protected interface XMLTextHandler {
			public void processText(ChannelXmlInfo channel, String text);
		}

		/**
		 * Element handlers take text whatever the attributes unless processAttr is overridden.
		 */
		protected abstract class XMLElementHandler implements XMLAttrHandler, XMLTextHandler {
			public XMLTextHandler processAttr(ChannelXmlInfo currentChannel, Attributes attributes) {
				return this;
			}
		}
	}
}
