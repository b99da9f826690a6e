/*
 * Drives the stream loading screen inside a ViewFlipper. It picks one of three loading layouts
 * depending on whether the channel has a banner and whether it fits at full height on the left,
 * then fills that layout through the Controls stored as its tag. The shown banner is tracked until
 * finishLoadingPage reports how long it was displayed. Clicking the banner offers its actions, and
 * dismissing the action dialog hands control back to the hosting activity. mActiveBannerId of -1
 * means no banner is tracked.
 */
package com.torbedor.tv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torbedor.tv.database.VideoStream;
import com.torbedor.tv.generic.AdProvider;
import com.torbedor.tv.generic.TvApplication;
import com.norvolin.tv.tv3gtv_by.R;

public class AdController implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
	private static final int LAYOUT_NOBANNER = 0;
	private static final int LAYOUT_BANNER_DOWN = 1;
	private static final int LAYOUT_BANNER_LEFT = 2;
	private static final int LOADING_LAYOUTS = 3;
	
	private final ViewFlipper mFlipper;
	private final int[] mLayoutId;
	
	private Controls mActivePage;
	private final int mLeftBannerWidth, mLeftBannerHeight;
	
	private AlertDialog mActiveDialog;
	private int mActiveBannerId, mActiveChannelId;
	private long mtShowBanner;

	
	public AdController(Activity owner, ViewFlipper MainFlipper)
	{
		mFlipper = MainFlipper;
		
		// Each slot holds the flipper child index of one layout; an id not found among the
		// children leaves its slot at 0.
		mLayoutId = new int[LOADING_LAYOUTS];
		
		int ctLayouts = mFlipper.getChildCount();
		
		for (int i = 0; i < ctLayouts; i++)
		{
			View layout = mFlipper.getChildAt(i);
			switch (layout.getId())
			{
				case R.id.fullscreen_main_loading_nobanner:
					mLayoutId[LAYOUT_NOBANNER] = i;
					break;
				case R.id.fullscreen_main_loading_banner_down:
					mLayoutId[LAYOUT_BANNER_DOWN] = i;
					break;
				case R.id.fullscreen_main_loading_banner_left:
					mLayoutId[LAYOUT_BANNER_LEFT] = i;
					break;
			}
		}
		
		for (int i = 0; i < LOADING_LAYOUTS; i++)
		{
			View layout = mFlipper.getChildAt(mLayoutId[i]);
			layout.setOnClickListener(null);
			// The Controls constructor stores itself as the layout's tag, which showLoadingPage
			// reads back; only banner images get this controller as click listener.
			Controls loadingPage = new Controls(layout);
			if (loadingPage.mBanner != null)
				loadingPage.mBanner.setOnClickListener(this);
		}
		
		Display display = owner.getWindowManager().getDefaultDisplay();
		// Shifting left by one doubles the logo background width; a 1280-pixel display with a
		// 200-pixel logo background leaves 880 pixels for a left banner.
		mLeftBannerWidth = display.getWidth() - ((int)owner.getResources().getDimension(R.dimen.logo_background_width) << 1);
		mLeftBannerHeight = display.getHeight();
		
		// The format is static and shared by every Controls, so it is set here before any page is
		// shown.
		Controls.mBitrateFormat=owner.getString(R.string.bitrate_format);
		
		mActiveBannerId = -1;
	}
	
	public void showLoadingPage(VideoStream stream, boolean lowQuality, boolean skipBanner)
	{
		int idLayout = LAYOUT_NOBANNER;
		Bitmap imgBanner = null;
		if (!skipBanner)
		{
			Cursor cursor = AdProvider.queryBanner(mFlipper.getContext(), stream.ChannelId);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					Bitmap banner = BitmapFactory.decodeFile(AdProvider.getUrl(cursor));
					if (banner != null)
					{
						mActiveBannerId = AdProvider.getRowId(cursor);
						mActiveChannelId = stream.ChannelId;
						
						// Scales the banner to full display height keeping its aspect ratio: at
						// height 720 a 400x600 banner becomes 480 wide, which fits within 880 and
						// selects the left layout; a wider result uses the bottom layout with the
						// unscaled bitmap.
						int newBannerWidth = mLeftBannerHeight * banner.getWidth() / banner.getHeight();
						if (newBannerWidth <= mLeftBannerWidth)
						{
							idLayout = LAYOUT_BANNER_LEFT;
							imgBanner = Bitmap.createScaledBitmap(banner, newBannerWidth, mLeftBannerHeight, true);
							// The original is recycled only when a scaled copy replaces it.
							banner.recycle();
						}
						else
						{
							idLayout = LAYOUT_BANNER_DOWN;
							imgBanner = banner;
						}
						
						// Start time for the duration reported by finishLoadingPage and passed to
						// actions.
						mtShowBanner = System.currentTimeMillis();
					}
				}
				cursor.close();
			}
		}
		
		int pos = mLayoutId[idLayout];
		
		mActivePage = (Controls)mFlipper.getChildAt(pos).getTag();
		mActivePage.show(stream, lowQuality, imgBanner);
		
		mFlipper.setDisplayedChild(pos);
	}
	
	public void showBuffering(int percentage)
	{
		if (mActivePage != null)
			mActivePage.showBuffering(percentage);
	}
	
	public void finishLoadingPage()
	{
		if (mActivePage != null)
		{
			// Reports the banner's shown time in milliseconds once, then clears the tracked banner
			// and dialog; nothing is reported when no page is active.
			if (mActiveBannerId >= 0)
			{
				AdProvider.signalAction(mFlipper.getContext(), mActiveBannerId, mActiveChannelId, (int)(System.currentTimeMillis() - mtShowBanner));
				mActiveBannerId = -1;
				mActiveDialog = null;
			}
			mActivePage = null;
		}
	}
	
	public boolean IsWaiting()
	{
		return mActiveDialog != null;
	}
	
	public boolean isShown()
	{
		return mActivePage != null;
	}
	
	private static final class Controls
	{
		private static String mBitrateFormat;
		
		private final TextView mTitle, mBitrate;
		private final ImageView mBanner, mLogo;
		private final ProgressBar mProgressBar;
		
		Controls(View parent)
		{
			parent.setTag(this);
			mTitle = (TextView)parent.findViewById(R.id.name);
			mBitrate = (TextView)parent.findViewById(R.id.bitrate);
			mBanner = (ImageView)parent.findViewById(R.id.banner);
			mLogo = (ImageView)parent.findViewById(R.id.logo);
			mProgressBar = (ProgressBar)parent.findViewById(R.id.progress);
		}
		
		void show(VideoStream stream, boolean lowQuality, Bitmap banner)
		{
			// Hiding the progress bar first resets buffering state left from the layout's previous
			// use.
			showBuffering(0);
			mTitle.setText(stream.Name);
			mBitrate.setText(String.format(mBitrateFormat, lowQuality ? stream.BitrateLow : stream.Bitrate));
			
			if (mBanner != null)
				mBanner.setImageBitmap(banner);
			
			if (mLogo != null)
			{
				Drawable bitmap = TvApplication.getLogoCache().getBitmap(stream.ChannelId, stream.Logo);
				if (bitmap == null)
					mLogo.setVisibility(View.GONE);
				else
				{
					mLogo.setImageDrawable(bitmap);
					mLogo.setVisibility(View.VISIBLE);
				}
			}
		}
		
		void showBuffering(int percentage)
		{
			// Zero or negative percentages hide the bar instead of showing it empty.
			if (percentage <= 0)
				mProgressBar.setVisibility(View.INVISIBLE);
			else
			{
				mProgressBar.setProgress(percentage);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	public void onClick(View view)
	{
		if (mActiveBannerId >= 0)
		{
			Activity ctx = (Activity)mFlipper.getContext();
			Cursor cursor = AdProvider.queryActions(ctx, mActiveBannerId);
			if (cursor != null)
			{
				ArrayAdapter<AdProvider.AdAction> adapter = new ArrayAdapter<AdProvider.AdAction>(ctx, android.R.layout.select_dialog_item);
				while (cursor.moveToNext())
					adapter.add(new AdProvider.AdAction(ctx, cursor));
				cursor.close();
				
				// Several actions open a chooser dialog with this controller as item and dismiss
				// listener, one action runs at once, and none does nothing; the flipper's context
				// must be an Activity.
				if (adapter.getCount() > 1)
				{
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ctx);
					mActiveDialog = dlgBuilder.setAdapter(adapter, this).create();
					mActiveDialog.setOnDismissListener(this);
					mActiveDialog.setOwnerActivity(ctx);
					mActiveDialog.show();
				}
				else if (adapter.getCount() > 0)
					ExecuteAction(adapter.getItem(0));
			}
		}
		
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// The chosen action is read back from the dialog's own list adapter by position.
		ExecuteAction((AdProvider.AdAction)mActiveDialog.getListView().getAdapter().getItem(which));
	}

	public void onDismiss(DialogInterface dialog)
	{
		// Clearing the dialog ends IsWaiting; the flipper's context must implement
		// MediaPlayer.OnPreparedListener, as it then gets onPrepared with a null player.
		mActiveDialog = null;
		((MediaPlayer.OnPreparedListener)mFlipper.getContext()).onPrepared(null);
	}
	
	private void ExecuteAction(AdProvider.AdAction action)
	{
		// Milliseconds since the banner was shown go to the action with the channel id.
		action.Execute(mActiveChannelId, (int)(System.currentTimeMillis() - mtShowBanner));
	}
}
