package com.torbedor.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.torbedor.tv.ChannelListAdapter;
import com.torbedor.tv.ChannelPreview;
import com.torbedor.tv.ClipListAdapter;
import com.torbedor.tv.database.VideoStream;
import com.torbedor.tv.generic.ChannelProvider;
import com.norvolin.tv.tv3gtv_by.R;

/**
 * Binds the owner's channel gallery, clip list and preview: selecting a channel shows its preview
 * or its clips, clicking a channel or a clip plays it.
 */
public class ChannelsController implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener
{
	/**
	 * Hosts the controller. The gallery's selection is passed to onTvChannelSelected as a cursor
	 * on that channel.
	 */
	public abstract static class ChannelsBrowserActivity extends Activity
	{
		public abstract void onTvChannelSelected(Cursor cursor);
	}

	/**
	 * The channels gallery; its position is saved on each selection and restored by loadPosition.
	 */
	public static class ChannelGallery extends Gallery
	{
		public ChannelGallery(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public void loadPosition()
		{
			final int position=PreferenceUtil.getPosition(getContext());
			// A saved position beyond the current number of channels is ignored, and the gallery
			// keeps its own selection.
			if (position>=0 && position<getCount())
			{
				setSelection(position);
			}
		}
	}

	public final ChannelGallery mGallery;
	public final Gallery mVodList;
	public final ChannelPreview mPreview;
	private final ChannelsBrowserActivity mOwner;
	private final ClipListAdapter mClips;

	public ChannelsController(ChannelsBrowserActivity owner, ChannelListAdapter channels, ClipListAdapter clips)
	{
		mOwner=owner;
		mClips=clips;
		mPreview=new ChannelPreview(owner);

		// The owner's layout must hold a ChannelGallery with id channels, or this cast fails.
		mGallery=(ChannelGallery)owner.findViewById(R.id.channels);
		mGallery.setAdapter(channels);
		mGallery.setOnItemSelectedListener(this);
		mGallery.setOnItemClickListener(this);

		mVodList=(Gallery)owner.findViewById(R.id.vod_clip_list);
		mVodList.setAdapter(clips);
		// Both lists share one click listener, and onItemClick tells them apart by the parent.
		mVodList.setOnItemClickListener(this);
	}

	/**
	 * A live channel shows its preview, a video-on-demand channel the clips of its feed, and a
	 * channel of a package this build does not carry only the disabled note.
	 */
	public void ShowPreview(Cursor channel)
	{
		final boolean available=ChannelProvider.isChannelAvailable(channel);
		// A channel that is not available is never treated as video-on-demand, so it falls to the
		// disabled note.
		final boolean vod=available && ChannelProvider.isChannelVOD(channel);

		mPreview.mNoteView.setVisibility(available ? View.GONE : View.VISIBLE);
		mPreview.mImageView.setVisibility(vod ? View.GONE : View.VISIBLE);
		mVodList.setVisibility(vod ? View.VISIBLE : View.GONE);

		if (vod)
		{
			mPreview.BlankScreen();
			mClips.SelectChannel(mOwner, ChannelProvider.getChannelId(channel), ChannelProvider.getChannelUrl(channel), null);
		}
		else
		{
			// Channel 0 with no URL clears the clip list for a channel that has no clips.
			mClips.SelectChannel(mOwner, 0, null, null);
			if (available)
			{
				mPreview.Show(ChannelProvider.getChannelId(channel), ChannelProvider.getChannelPreview(channel));
			}
			else
			{
				mPreview.BlankScreen();
				mPreview.mNoteView.setText(R.string.channel_disabled);
			}
		}
	}

	/*
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent==mGallery)
		{
			// Saved on every selection, so loadPosition brings back the last channel at the next
			// start.
			PreferenceUtil.setPosition(mOwner, position);
			mOwner.onTvChannelSelected((Cursor)parent.getItemAtPosition(position));
		}
	}

	/*
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/*
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent==mGallery)
		{
			final Cursor channel=(Cursor)parent.getItemAtPosition(position);
			// A channel of another package has no key to build its URL with, and a
			// video-on-demand channel plays through its clips.
			if (ChannelProvider.isChannelAvailable(channel) && !ChannelProvider.isChannelVOD(channel))
			{
				new VideoStream(channel, null).Open(mOwner, false);
			}
		}
		else
		{
			// A clip opens together with the channel selected in the gallery. If either is
			// missing, nothing opens.
			final Cursor channel=(Cursor)mGallery.getSelectedItem();
			final Cursor clip=(Cursor)parent.getItemAtPosition(position);
			if (channel!=null && clip!=null)
			{
				new VideoStream(channel, clip).Open(mOwner, false);
			}
		}
	}
}
