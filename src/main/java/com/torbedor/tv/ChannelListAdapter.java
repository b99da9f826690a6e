/*
 * Lists TV channels. Each row shows a logo from a shared cache and, in the full mode, a name,
 * description, language and an enabled checkbox. The cursor comes from a managed channel query
 * made at construction, which is passed the negation of ShowAll. getView moves the cursor to the
 * row, reuses or inflates a view, and lets that view's holder read the current cursor row.
 * mShowAll fixes the holder type, so every recycled view carries the matching holder.
 */
package com.torbedor.tv;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.tv.generic.ChannelProvider;
import com.torbedor.tv.utils.ChannelsLogoCache;
import com.norvolin.tv.tv3gtv_by.R;

public class ChannelListAdapter extends CursorAdapter
{
	private final ChannelsLogoCache mLogoCache;
	private final LayoutInflater mInflater;
	private final int mItemLayout;
	/**
	 * Chooses between full holders and logo-only holders for every row.
	 */
	private final boolean mShowAll;
	
	public ChannelListAdapter(Activity context, ChannelsLogoCache LogoCache, int ItemLayout, boolean ShowAll)
	{
		super(context, ChannelProvider.managedQuery(context, !ShowAll));
		mLogoCache=LogoCache;
		mInflater=context.getLayoutInflater();
		mItemLayout=ItemLayout;
		mShowAll=ShowAll;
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
		final Cursor cursor=getCursor();
		// Holders read columns at the cursor's current position, so the cursor must be moved
		// before ShowItem.
		cursor.moveToPosition(position);
		ViewHolder holder;

		// getUnusedView returns null, so a missing convertView always leads to a fresh inflate.
		if (convertView==null && (convertView=getUnusedView())==null)
		{
			convertView=mInflater.inflate(mItemLayout, parent, false);
			holder=createViewHolder(convertView);
		}
		else
		{
			// The tag was set by the ViewHolder constructor when the view was first inflated.
			holder=(ViewHolder)convertView.getTag();
		}

		holder.ShowItem(cursor);

		return convertView;
	}
	
	private View getUnusedView()
	{
		return null;
	}
	
	private ViewHolder createViewHolder(View itemView)
	{
		return mShowAll ? new ExtViewHolder(itemView) : new ViewHolder(itemView);
	}

	private class ViewHolder
	{
		final ImageView mView;
		
		ViewHolder(View itemView)
		{
			mView = (ImageView)itemView.findViewById(R.id.logo);
			// Tagging here lets getView recover the holder; ExtViewHolder gets the same tag
			// through super.
			itemView.setTag(this);
		}

		void ShowItem(Cursor cursor)
		{
			// The logo is looked up by the channel id and the logo column of the current row.
			mView.setImageDrawable(mLogoCache.getBitmap(ChannelProvider.getChannelId(cursor), ChannelProvider.getChannelLogo(cursor)));
		}
	}

	private class ExtViewHolder extends ViewHolder
	{
		final TextView nameView;
		final TextView descriptionView;
		final TextView languageView;
		final CheckBox mCheckbox;

		ExtViewHolder(View itemView)
		{
			super(itemView);
			nameView = (TextView)itemView.findViewById(R.id.name);
			descriptionView = (TextView)itemView.findViewById(R.id.description);
			languageView = (TextView)itemView.findViewById(R.id.language);
			mCheckbox = (CheckBox)itemView.findViewById(R.id.enabled);
		}

		@Override
		void ShowItem(Cursor cursor)
		{
			super.ShowItem(cursor);
			nameView.setText(ChannelProvider.getChannelName(cursor));
			descriptionView.setText(ChannelProvider.getChannelDesc(cursor));
			
			final String lang = ChannelProvider.getChannelLang(cursor);
			if (TextUtils.isEmpty(lang))
			{
				// INVISIBLE rather than GONE keeps the column's space, so rows without a language
				// stay aligned.
				languageView.setVisibility(View.INVISIBLE);
			}
			else
			{
				// Uppercased with the default locale.
				languageView.setText(lang.toUpperCase());
				languageView.setVisibility(View.VISIBLE);
			}
			mCheckbox.setChecked(ChannelProvider.isChannelEnabled(cursor));
		}
	}
}
