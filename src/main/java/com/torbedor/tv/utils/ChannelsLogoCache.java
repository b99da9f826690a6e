package com.torbedor.tv.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.torbedor.tv.generic.TvApplication;
import com.torbedor.tv.generic.TvProvider2;

import java.io.File;
import java.util.HashSet;

/**
 * Channel logos by channel id. A logo is read from the file the sync stored under its URL, else it
 * is downloaded into that file in the background; then the channels are notified as changed, so
 * the lists showing them bind again and find it.
 */
public class ChannelsLogoCache
{
	private final Context mContext;
	private final SparseArray<Drawable> mLogos=new SparseArray<Drawable>();
	/**
	 * URLs already sent for download. None is ever removed, so a failed download is not retried
	 * while this cache lives.
	 */
	private final HashSet<String> mRequested=new HashSet<String>();

	public ChannelsLogoCache(Context context)
	{
		mContext=context;
	}

	/**
	 * Returns null while the logo is not there yet; it is asked for once per URL.
	 */
	public Drawable getBitmap(int channelId, String logoUrl)
	{
		Drawable logo=mLogos.get(channelId);
		// A decoded logo is kept by channel id and never read again. A null URL never loads one.
		if (logo==null && logoUrl!=null)
		{
			final File file=FileUtil.makeFile(mContext, logoUrl);
			final Bitmap bitmap=file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
			if (bitmap!=null)
			{
				logo=new BitmapDrawable(mContext.getResources(), bitmap);
				mLogos.put(channelId, logo);
			}
			else if (mRequested.add(logoUrl))
			{
				TvApplication.getBackgroundExecutor().submit(new Loader(logoUrl, file));
			}
		}
		return logo;
	}

	private class Loader implements Runnable
	{
		private final String mUrl;
		private final File mFile;

		Loader(String url, File file)
		{
			mUrl=url;
			mFile=file;
		}

		/* 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run()
		{
			// Downloaded aside first, so a half-written file is never read as the logo.
			final File tmp=FileUtil.makeCacheFile(mContext, mUrl);
			try
			{
				FileDownloadUtil.downloadFile(mUrl, null, null, tmp);
				// Only a successful rename puts the logo where getBitmap looks. After it the
				// delete in finally finds nothing to remove.
				if (tmp.renameTo(mFile))
				{
					// Lists observing the channels bind again and call getBitmap, which now
					// decodes the file.
					mContext.getContentResolver().notifyChange(TvProvider2.CHANNELS_URI, null);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				tmp.delete();
			}
		}
	}
}
