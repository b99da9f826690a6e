package com.torbedor.tv.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;

import com.torbedor.tv.generic.TvApplication;
import com.norvolin.tv.app.shared.IOHelper;

import java.io.InputStream;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds the preview of the selected channel. While an observer is set the preview is fetched in
 * the background every REFRESH_MS, since live previews change, and each arrival is handed to the
 * observer as an idle handler of the main thread.
 */
public class ChannelsPreviewCache implements Runnable
{
	/**
	 * Delay in ms between the end of one fetch and the start of the next, not a fixed rate.
	 */
	private static final int REFRESH_MS = 5000;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private int mChannelId;
	private String mUrl;
	private Drawable mPreview;
	private MessageQueue.IdleHandler mObserver;
	private ScheduledFuture<?> mRefresh;

	/**
	 * Selecting another channel drops the preview shown so far; channel 0 with a null URL clears
	 * the selection.
	 */
	public synchronized void selectChannel(int channelId, String url)
	{
		// Selecting the same channel and URL again keeps the shown preview and leaves the running
		// refresh alone.
		if (channelId!=mChannelId || !TextUtils.equals(url, mUrl))
		{
			mChannelId=channelId;
			mUrl=url;
			mPreview=null;
			schedule();
		}
	}

	public synchronized Drawable getSelectedPreview()
	{
		return mPreview;
	}

	public synchronized void setObserver(MessageQueue.IdleHandler observer)
	{
		mObserver=observer;
		// Replaces any earlier observer. The refresh starts at once (delay 0) if a URL is
		// selected.
		schedule();
	}

	public synchronized void removeObserver(MessageQueue.IdleHandler observer)
	{
		if (mObserver==observer)
		{
			mObserver=null;
			schedule();
		}
	}

	// Restarts the refresh for the current selection, or stops it with no observer or no URL
	private void schedule()
	{
		if (mRefresh!=null)
		{
			// cancel(false) lets a fetch already running finish. run checks the selection again
			// before keeping its result.
			mRefresh.cancel(false);
			mRefresh=null;
		}
		if (mObserver!=null && mUrl!=null)
		{
			mRefresh=TvApplication.getBackgroundExecutor().scheduleWithFixedDelay(this, 0, REFRESH_MS, TimeUnit.MILLISECONDS);
		}
	}

	/* 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		final int channelId;
		final String url;
		// Copied under the lock so the slow download below runs without holding it.
		synchronized (this)
		{
			channelId=mChannelId;
			url=mUrl;
		}
		if (url==null)
			return;

		Bitmap bitmap=null;
		InputStream is=null;
		try
		{
			is=FileDownloadUtil.getStream(url, null, null);
			bitmap=BitmapFactory.decodeStream(is);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			IOHelper.closeSilent(is);
		}

		if (bitmap!=null)
		{
			synchronized (this)
			{
				// A preview that arrives after another channel was selected is dropped.
				if (channelId==mChannelId && url.equals(mUrl) && mObserver!=null)
				{
					mPreview=new BitmapDrawable(TvApplication.getAppResources(), bitmap);
					final MessageQueue.IdleHandler observer=mObserver;
					// addIdleHandler must run on the main thread, hence the post. The observer is
					// then called when that queue next goes idle, and its queueIdle result decides
					// whether it stays.
					mMainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Looper.myQueue().addIdleHandler(observer);
						}
					});
				}
			}
		}
	}
}
