/*
 * Shows a channel's broadcast schedule as list rows, each with a start time and a description.
 * LoadCasts installs a query for one channel and start time. changeCursor and onContentChanged
 * both reset a per-row array of formatted items, which getView fills the first time each row is
 * shown and reuses after that. getView inflates and binds rows itself, so newView and bindView do
 * nothing. The time column width is chosen once in the constructor from the device's 12/24-hour
 * setting and applied to every row.
 */
package com.torbedor.tv;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.torbedor.tv.generic.CastProvider;
import com.norvolin.tv.tv3gtv_by.R;

public class CastListAdapter2 extends CursorAdapter
{
	/**
	 * Layout resource inflated for each row.
	 */
	private final int mItemLayout;
	/**
	 * One slot per cursor row, each null until that row is first shown; the array itself is null
	 * when the cursor is absent or empty.
	 */
	private CastItemInfo[] mCastInfo;
	private final LayoutInflater mInflater;
	/**
	 * Channel and start time of the last load. Both start at 0, so a first call with channel 0 and
	 * time 0 returns early.
	 */
	private int mChannelId;
	private long mTimeFrom;
	/**
	 * Time column width in pixels, with the fraction of the dimension truncated.
	 */
	final int width;
	
	public CastListAdapter2(Activity context, int layout)
	{
		// Starts with no cursor; rows appear after LoadCasts.
		super(context, null);
		mItemLayout = layout;
		mInflater = context.getLayoutInflater();
		final boolean is24 = DateFormat.is24HourFormat(context);
		
		if (is24)
			width = (int) context.getResources().getDimension(R.dimen.cast_time_width_24);
		else
			width = (int) context.getResources().getDimension(R.dimen.cast_time_width_am_pm);
	}
	
	public void LoadCasts(Activity context, int ChannelId, long TimeFrom)
	{
		// Repeating the same channel and start time keeps the current cursor and cached rows.
		if (ChannelId==mChannelId && mTimeFrom==TimeFrom) return;

		mChannelId=ChannelId;
		mTimeFrom=TimeFrom;

		// The old cursor is captured before the swap so it can be released from the activity's
		// management and closed once the new one is installed.
		Cursor cursor=getCursor();
		// This also rebuilds the row cache, through the changeCursor override below.
		changeCursor(CastProvider.managedQuery(context, mChannelId, mTimeFrom));
		if (cursor!=null)
		{
			context.stopManagingCursor(cursor);
			cursor.close();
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

	/* 
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView==null)
		{
			convertView=mInflater.inflate(mItemLayout, parent, false);
			holder=new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}

		// With an empty or absent cursor nothing is bound, and the row keeps its layout defaults.
		if (mCastInfo!=null)
		{
			if (mCastInfo[position]==null)
			{
				final Cursor cursor=getCursor();
				// The cursor is moved only for rows that are not cached yet.
				cursor.moveToPosition(position);
				mCastInfo[position]=new CastItemInfo(cursor, parent.getContext());
			}
			holder.Show(mCastInfo[position]);
		}
		
		return convertView;
	}
	
	/*
	 * @see android.widget.CursorAdapter#onContentChanged()
	 */
	@Override
	protected void onContentChanged()
	{
		super.onContentChanged();
		// Changed data makes the cached rows stale, so the array is rebuilt at the new count.
		Update();
	}
	/*
	 * @see android.widget.CursorAdapter#changeCursor(android.database.Cursor)
	 */
	@Override
	public void changeCursor(Cursor cursor)
	{
		super.changeCursor(cursor);
		// Update runs after super so getCursor already returns the new cursor.
		Update();
	}

	// Resets the per-row cache, which getView fills lazily
	protected void Update()
	{
		final Cursor cursor=getCursor();
		final int ctRecord = cursor==null ? 0 : cursor.getCount();
		// For example, a 12-row cursor gives 12 empty slots, and a 0-row cursor gives null.
		mCastInfo = ctRecord > 0 ? new CastItemInfo[ctRecord] : null;
	}

	private class ViewHolder
	{
		private final TextView mTimeView;
		private final TextView mContentView;
		
		ViewHolder(View parent)
		{
			mTimeView=(TextView)parent.findViewById(R.id.time);
			mContentView=(TextView)parent.findViewById(R.id.content);
		}
		
		void Show(CastItemInfo castItem)
		{
			mTimeView.setText(castItem.mTime);
			ViewGroup.LayoutParams lp = mTimeView.getLayoutParams();
			// Layout params are reset only when the width differs, so recycled rows that are
			// already sized skip a layout pass.
			if (lp.width != width)
			{
				lp.width = width;
				mTimeView.setLayoutParams(lp);
			}
			mContentView.setText(castItem.mContent);
		}
	}

	private static class CastItemInfo
	{
		private final String mTime;
		private final String mContent;
		
		CastItemInfo(Cursor cursor, Context context)
		{
			// Time only, without a year, with noon and midnight shown as clock times rather than
			// words.
			mTime = DateUtils.formatDateTime(context, CastProvider.getCastBegin(cursor),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
			mContent = CastProvider.getCast(cursor);
		}
	}
}
