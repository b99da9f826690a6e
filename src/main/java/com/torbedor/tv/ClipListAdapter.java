/*
 * Lists video clips from a channel's feed. Each row shows a title, description, date, duration and
 * a logo that is downloaded and cached on disk. SelectChannel swaps the cursor for a new feed and
 * clears the logo loaders. changeCursor and onContentChanged rebuild a per-row array of
 * VisualClipInfo, which getView fills the first time each row is shown. Each distinct logo URL
 * gets one ImageLoader: it downloads on the background executor, decodes on the main thread as an
 * idle handler, and pushes the scaled drawable to every ImageView registered with it.
 */
package com.torbedor.tv;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.tv.generic.TvApplication;
import com.torbedor.tv.generic.VodProvider;
import com.torbedor.tv.utils.FileUtil;
import com.norvolin.tv.tv3gtv_by.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ClipListAdapter extends CursorAdapter implements View.OnClickListener
{
	public interface OnItemInfoClickListener
	{
		void onItemInfoClick(int position);
	}

	/**
	 * One slot per row, each null until that row is shown; the array itself is null when the
	 * cursor is absent or empty.
	 */
	private VisualClipInfo[] mClipInfo;
	private final Drawable mDefaultLogo;
	private final LayoutInflater mInflater;
	/**
	 * Downloads finish on a background thread; posting through this handler moves the loader back
	 * to the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Target logo size in pixels; decoded bitmaps of any other size are scaled to it.
	 */
	private final int mcxLogo, mcyLogo;
	/**
	 * One loader per logo URL, shared by all rows with that logo, and emptied on every feed
	 * change.
	 */
	private final HashMap<String, ImageLoader> mLogoCache=new HashMap<String, ImageLoader>();
	private final int mLayout;
	private OnItemInfoClickListener mInfoClickListener;
	private String mLastMrssUrl;
	/**
	 * Optional; Update checks it for null.
	 */
	private final View mWaitIndicator;
	
	public ClipListAdapter(Activity context, View WaitIndicator, int layout, int defLogo, int cxLogo, int cyLogo)
	{
		super(context, null);
		this.context=context;
		mWaitIndicator=WaitIndicator;
		mLayout=layout;
		mcxLogo=cxLogo;
		mcyLogo=cyLogo;
		mInflater=context.getLayoutInflater();
		mDefaultLogo=context.getResources().getDrawable(defLogo);
	}
	
	public void setOnItemInfoClickListener(OnItemInfoClickListener l)
	{
		mInfoClickListener = l;
	}
	
	public void SelectChannel(Activity context, int idChannel, String MrssUrl, String Clip)
	{
		// Same feed with no clip keeps the cursor and loaders; a non-null Clip always reruns the
		// query.
		if (TextUtils.equals(mLastMrssUrl, MrssUrl) && Clip==null)
		{
			return;
		}
		else
		{
			mLastMrssUrl=MrssUrl;
			mLogoCache.clear();

			// A null feed URL empties the list and closes the old cursor.
			if (mLastMrssUrl==null)
			{
				final Cursor cursor=getCursor();
				if (cursor!=null)
				{
					changeCursor(null);
					context.stopManagingCursor(cursor);
					cursor.close();
				}
			}
			else
			{
				final Cursor cursor=VodProvider.managedQuery(context, idChannel, MrssUrl, Clip);
				// changeCursor closes the old cursor, so the activity must stop managing it first.
				context.stopManagingCursor(getCursor());
				changeCursor(cursor);
			}
		}
	}

	/*
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		return null;
	}

	/*
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		
	}
	
	/**
	 * The activity passed to the constructor, used to format dates and to name logo cache files.
	 */
	private Context context;

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView==null)
		{
			convertView=mInflater.inflate(mLayout, parent, false);
			holder=new ViewHolder(convertView);
			// Layouts without a details button are allowed.
			if (holder.detailsButton!=null)
			{
				// One listener, the adapter, serves all rows; it finds the row through the
				// button's tag.
				holder.detailsButton.setOnClickListener(this);
			}
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}

		if (mClipInfo[position]==null)
		{
			final Cursor cursor=getCursor();
			cursor.moveToPosition(position);
			// Built once per row; it picks up the loader shared by rows with the same logo URL.
			mClipInfo[position]=new VisualClipInfo(this, cursor, context);
		}
		holder.Bind(mClipInfo[position]);

		return convertView;
	}

	/* 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view)
	{
		if (mInfoClickListener!=null)
		{
			try
			{
				// Bind sets the button's tag to the row's VisualClipInfo.
				final VisualClipInfo clipInfo = (VisualClipInfo)view.getTag();
				mInfoClickListener.onItemInfoClick(clipInfo.mPosition);
			}
			catch (Throwable e)
			{
			}
		}
	}

	/*
	 * @see android.widget.CursorAdapter#onContentChanged()
	 */
	@Override
	protected void onContentChanged()
	{
		super.onContentChanged();
		Update();
	}
	/*
	 * @see android.widget.CursorAdapter#changeCursor(android.database.Cursor)
	 */
	@Override
	public void changeCursor(Cursor cursor)
	{
		super.changeCursor(cursor);
		Update();
	}
	
	// Resets the per-row cache; the wait indicator shows while a cursor is present but still empty
	protected void Update()
	{
		final Cursor cursor=getCursor();
		final int ctRecord = cursor==null ? 0 : cursor.getCount();
		mClipInfo = ctRecord > 0 ? new VisualClipInfo[ctRecord] : null;
		
		if (mWaitIndicator!=null){
			mWaitIndicator.setVisibility(cursor==null||ctRecord>0 ? View.GONE : View.VISIBLE);
		}
	}

	private static class ViewHolder
	{
		private final TextView mTitle;
		private final TextView mSummary;
		private final TextView mDate;
		private final TextView mDuration;
		private final ImageView mLogo;
		private final View detailsButton;
		/**
		 * Loader this row's logo view is registered with, or null.
		 */
		private ImageLoader mLogoLoader;
		
		ViewHolder(View parent)
		{
			mTitle=(TextView)parent.findViewById(android.R.id.title);
			mSummary=(TextView)parent.findViewById(R.id.vod_description);
			mDate=(TextView)parent.findViewById(R.id.vod_time);
			mDuration=(TextView)parent.findViewById(R.id.vod_duration);
			mLogo=(ImageView)parent.findViewById(R.id.vod_logo);
			detailsButton = parent.findViewById(R.id.vod_details_button);
		}
		
		void Bind(VisualClipInfo clipInfo)
		{
			mTitle.setText(clipInfo.mTitleText);
			if (mSummary!=null) mSummary.setText(clipInfo.mDescriptionText);
			if (mDate!=null) mDate.setText(clipInfo.mDateText);
			if (mDuration!=null) mDuration.setText(clipInfo.mDurationText);
			if (detailsButton!=null) detailsButton.setTag(clipInfo);
			// Leaving the previous row's loader stops its image from landing on this recycled
			// view.
			if (mLogoLoader!=null) mLogoLoader.RemoveView(mLogo);
			// AddView returns false once a loader has finished, so the holder keeps only loaders
			// that can still update the view.
			mLogoLoader=(clipInfo.mLogoLoader.AddView(mLogo) ? clipInfo.mLogoLoader : null);
		}
	}

	private static class VisualClipInfo
	{
		private final String mTitleText;
		private final String mDescriptionText;
		private final String mDateText;
		private final String mDurationText;
		private final int mPosition;
		private ImageLoader mLogoLoader;
		
		VisualClipInfo(ClipListAdapter Owner, Cursor cursor, Context context)
		{
			mTitleText=VodProvider.getClipTitle(cursor);
			mDescriptionText=VodProvider.getClipDesc(cursor);
			mDateText=DateUtils.formatDateTime(context, VodProvider.getClipTime(cursor), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
			mDurationText=VodProvider.formatClipDuration(cursor);
			// Row index, reported when the details button is clicked.
			mPosition=cursor.getPosition();
			
			final String URL=VodProvider.getClipLogo(cursor);
			// A null logo URL yields a loader with no file and no listener set, so AddView only
			// shows the default logo.
			mLogoLoader = Owner.mLogoCache.get(URL);
			if (mLogoLoader==null)
			{
				mLogoLoader=Owner.new ImageLoader(URL);
				Owner.mLogoCache.put(URL, mLogoLoader);
			}
		}
	}

	private class ImageLoader implements Runnable, MessageQueue.IdleHandler
	{
		private final String mDownloadURL;
		private final File mImageFile;
		/**
		 * Scaled logo, null until a decode succeeds.
		 */
		private BitmapDrawable mDrawable;
		/**
		 * Views waiting for the image; null for a null URL and after the decode attempt.
		 */
		private HashSet<ImageView> mListeners;
		private boolean mImageReady;
		
		ImageLoader(String URL)
		{
			mDownloadURL=URL;
			
			if (URL==null)
			{
				mImageFile=null;
			}
			else
			{
				mImageFile=FileUtil.makeCacheFile(context, URL);
				mListeners=new HashSet<ImageView>(1);
				// An existing cache file skips the download, and decoding waits until a view
				// registers.
				if (mImageFile.exists())
				{
					mImageReady=true;
				}
				else
				{
					TvApplication.getBackgroundExecutor().submit(this);
				}
			}
		}

		/* 
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			try
			{
				// After a download, run is posted to the main thread; there this branch only
				// schedules decoding on the main queue.
				if (mImageReady)
				{
					Looper.myQueue().addIdleHandler(this);
					return;
				}
				final HttpGet request=new HttpGet(mDownloadURL);
				final HttpResponse resp=new DefaultHttpClient().execute(request);
				if (resp.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					final HttpEntity ent=resp.getEntity();
					final OutputStream out = new FileOutputStream(mImageFile);
					try
					{
						ent.writeTo(out);
					}
					finally
					{
						out.close();
					}
					ent.consumeContent();
				}
				// Marked ready after any completed request; with a non-OK status no file is
				// written, the decode yields no bitmap and views keep the default logo.
				mImageReady=true;
				// With no views waiting nothing is posted; AddView schedules the decode when the
				// first view registers.
				if (!mListeners.isEmpty())
				{
					mMainHandler.post(this);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// A partly written file would later pass for a cached logo.
				mImageFile.delete();
			}
		}

		/* 
		 * @see android.os.MessageQueue.IdleHandler#queueIdle()
		 */
		public boolean queueIdle()
		{
			final Bitmap source=BitmapFactory.decodeFile(mImageFile.getPath());
			if (source!=null)
			{
				// An exact-size bitmap is used as is; otherwise a scaled copy replaces it and the
				// source is recycled.
				if (source.getWidth()==mcxLogo && source.getHeight()==mcyLogo)
				{
					mDrawable=new BitmapDrawable(TvApplication.getAppResources(), source);
				}
				else
				{
					final Bitmap bitmap=Bitmap.createScaledBitmap(source, mcxLogo, mcyLogo, true);
					source.recycle();
					mDrawable=new BitmapDrawable(TvApplication.getAppResources(), bitmap);
				}
				if (mListeners==null) return false;
				for (ImageView view : mListeners)
				{
					view.setImageDrawable(mDrawable);
				}
			}
			// After one decode attempt the listener set becomes null, which tells AddView and
			// RemoveView that the loader is finished.
			mListeners.clear();
			mListeners=null;
			return false;
		}
		boolean AddView(ImageView view)
		{
			// Shows the decoded logo, or the default until it exists.
			view.setImageDrawable(mDrawable==null ? mDefaultLogo : mDrawable);
			if (mListeners==null) return false;
			// For example, when the file is ready and the first view registers, the decode is
			// queued on this thread; later views join the set and are updated by that same decode.
			if (mImageReady && mListeners.isEmpty())
			{
				Looper.myQueue().addIdleHandler(this);
			}
			mListeners.add(view);
			return true;
		}
		void RemoveView(ImageView view)
		{
			if (mListeners!=null)
			{
				mListeners.remove(view);
				
				if (mListeners.isEmpty())
				{
					// When the last view leaves, the pending decode is dropped; mImageReady stays
					// true, so the next AddView queues it again.
					Looper.myQueue().removeIdleHandler(this);
				}
			}
		}
	}
}
