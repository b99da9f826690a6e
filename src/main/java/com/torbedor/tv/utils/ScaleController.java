/*
 * Sizes the full-screen video SurfaceView to the display. With scale 0 the view fills the whole
 * display; a positive scale fits the video inside the display at its aspect ratio and multiplies
 * that size by scale percent. The scale button toggles between these modes, and the zoom listeners
 * step the scale by 10. The scale is saved under the preference "Scale" and read back whenever a
 * different channel is selected. The display size is read once, when the controller is built.
 */
package com.torbedor.tv.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.norvolin.tv.tv3gtv_by.R;

public class ScaleController implements MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener {
	private static final String PREF_SCALE = "Scale";

	public final SurfaceView VideoView;
	public final ImageView ScaleButton;

	private final int mDisplayWidth;
	private final int mDisplayHeight;
	private final Activity mOwner;
	private final ZoomControls mZoomControl;

	private int mVideoWidth;
	private int mVideoHeight;
	private int mScale;
	private int mChannelId;

	public ScaleController(Activity owner) {
		mOwner = owner;
		VideoView = (SurfaceView)owner.findViewById(R.id.fullscreen_main_video);
		ScaleButton = (ImageView)owner.findViewById(R.id.fullscreen_buttons_scale);
		ScaleButton.setOnClickListener(this);
		mZoomControl = (ZoomControls)owner.findViewById(R.id.zoomControls);
		mZoomControl.setVisibility(View.GONE);
		mZoomControl.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setScale(mScale + 10);
			}
		});
		mZoomControl.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setScale(mScale - 10);
			}
		});

		final Display disp = mOwner.getWindowManager().getDefaultDisplay();
		mDisplayWidth = disp.getWidth();
		mDisplayHeight = disp.getHeight();
	}
	
	/**
	 * Resets the video size and restores the saved scale when the channel changes
	 */
	public void selectChannel(int channelId) {
		// An id equal to the current one, including 0 before any channel was selected, leaves the
		// size and scale untouched.
		if(channelId != mChannelId) {
			mChannelId = channelId;
			mVideoHeight = 0;
			mVideoWidth = 0;
			mScale = PreferenceManager.getDefaultSharedPreferences(mOwner).getInt(PREF_SCALE, 0);
			resizeVideoView();
			showScaleControls();
			enableZoomButtons();
		}
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		resizeVideoView();
		showScaleControls();
	}

	@Override
	public void onClick(View v) {
		// Restore scale
		setScale(0);
	}

	/**
	 * Restore aspect ratio or set new scale factor, save it to preferences
	 * @param scale new scale factor or 0 to fill the display
	 */
	private void setScale(int scale) {
		// Example: at 100 a click passes 0 and mScale becomes 0, so the view fills the display; at
		// 0 any call, click or zoom, sets 100, the plain aspect fit. The owner activity must
		// implement AbstractController.Hideable or the cast below fails.
		mScale = mScale > 0 ? scale : 100;
		resizeVideoView();
		enableZoomButtons();
		((AbstractController.Hideable)mOwner).scheduleHide();

		final SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(mOwner).edit();
		if(mScale > 0) pref.putInt(PREF_SCALE, mScale);
		else pref.remove(PREF_SCALE);
		pref.commit();
	}

	/**
	 * Show or hide scale controls
	 */
	private void showScaleControls() {
		// The button appears only once both video dimensions are known, since it needs an aspect
		// ratio.
		int visibility = mVideoHeight > 0 && mVideoWidth > 0 ? View.VISIBLE : View.GONE;
		ScaleButton.setVisibility(visibility);
		mZoomControl.setVisibility(View.GONE);
	}

	/**
	 * Disable too big and too small scaling
	 */
    private void enableZoomButtons() {
		// Stepping by 10 from 100 confines the scale to 50..200: zoom in stops at 200, zoom out at
		// 50, and at 0 both stay enabled.
		mZoomControl.setIsZoomInEnabled(mScale < 200);
		mZoomControl.setIsZoomOutEnabled(mScale <= 0 || mScale > 50);
	}

	private void resizeVideoView() {
		int width;
		int height;
		if(mScale > 0 && mVideoHeight > 0 && mVideoWidth > 0) {
			// Compares aspect ratios by cross-multiplying. Example: on an 800x480 display a
			// 640x360 video is wider, so the else branch gives 800x450 at 100%; a 640x480 video is
			// narrower, so height is fitted and it gets 640x480.
			if(mDisplayWidth * mVideoHeight > mVideoWidth * mDisplayHeight) {
				width = mDisplayHeight * mVideoWidth * mScale / (mVideoHeight * 100);
				height = mDisplayHeight * mScale / 100;
			}
			else {
				width = mDisplayWidth * mScale / 100;
				height = mDisplayWidth * mVideoHeight * mScale / (mVideoWidth * 100);
			}
			ScaleButton.setImageLevel(1);
		}
		else {
			width = mDisplayWidth;
			height = mDisplayHeight;
			ScaleButton.setImageLevel(0);
		}
		ViewGroup.LayoutParams lp = VideoView.getLayoutParams();
		// Layout is requested only when the size really changes, which avoids extra layout passes
		// on repeated size callbacks.
		if(lp.width != width || lp.height != height) {
			lp.width = width;
			lp.height = height;
			VideoView.getParent().requestLayout();
		}
	}
}
