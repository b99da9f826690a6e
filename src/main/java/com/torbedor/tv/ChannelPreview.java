/*
 * Shows the selected channel's preview image in an activity's views, with a progress bar while no
 * preview is available. Show and BlankScreen pass the selection to the application's preview
 * cache, and Resume and Pause register and drop this object as that cache's observer. queueIdle
 * reads the cache's current preview and updates the views. It returns false, so each time it is
 * added to a message queue it runs once.
 */
package com.torbedor.tv;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.MessageQueue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbedor.tv.generic.TvApplication;
import com.norvolin.tv.tv3gtv_by.R;

public class ChannelPreview implements MessageQueue.IdleHandler
{
	public final ImageView mImageView;
	public final TextView mNoteView;
	public final ProgressBar progressBar;
	private final Drawable mDefaultImage;
	/**
	 * True while the placeholder is shown, so it is not set again needlessly.
	 */
	private boolean mBlankScreen;
	
	public ChannelPreview(Activity owner)
	{
		mImageView=(ImageView)owner.findViewById(R.id.preview);
		mNoteView=(TextView)owner.findViewById(R.id.channel_disabled_text);
		progressBar=(ProgressBar)owner.findViewById(R.id.preview_progress_bar);
		
		// The layout's initial drawable serves as the placeholder.
		mDefaultImage=mImageView.getDrawable();
		mBlankScreen=true;
	}
	
	public void Resume()
	{
		TvApplication.getPreviewCache().setObserver(this);
	}
	public void Pause()
	{
		TvApplication.getPreviewCache().removeObserver(this);
		progressBar.setVisibility(View.GONE);
	}
	public void BlankScreen()
	{
		if (!mBlankScreen)
		{
			mBlankScreen=true;
			mImageView.setImageDrawable(mDefaultImage);
		}
		progressBar.setVisibility(View.GONE);
		// Selects channel 0 with no URL.
		TvApplication.getPreviewCache().selectChannel(0, null);
	}
	
	public void Show(int idChannel, String URL)
	{
		TvApplication.getPreviewCache().selectChannel(idChannel, URL);
	}

	/* 
	 * @see android.os.MessageQueue.IdleHandler#queueIdle()
	 */
	@Override
	public boolean queueIdle()
	{
		Drawable image=TvApplication.getPreviewCache().getSelectedPreview();

		if (image==null)
		{
			if (!mBlankScreen)
			{
				mBlankScreen=true;
				mImageView.setImageDrawable(mDefaultImage);
			}
			// No preview yet: placeholder plus spinner.
			progressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			mBlankScreen=false;
			progressBar.setVisibility(View.GONE);
			mImageView.setImageDrawable(image);
		}
		
		return false;
	}
}
