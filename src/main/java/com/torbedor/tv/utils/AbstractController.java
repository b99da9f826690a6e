package com.torbedor.tv.utils;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Base for touch- and key-driven level controls shown in an ImageView, which auto-hides via
 * Hideable.
 */
public abstract class AbstractController implements View.OnTouchListener
{
	protected static final int DISPLAY_MAX = 8800;
	/**
	 * Added to the level before it is set as the image level.
	 */
	protected static final int DISPLAY_SHIFT = 600;

	/**
	 * Sets level of the volume or brightness
	 * 
	 * @param value
	 *            level's value, measured from the bottom of the area.
	 * @param height
	 *            Height of the area the level changed in.
	 */
	public abstract void setLevel(int value, int height);

	/**
	 * Increase or decrease current level
	 * 
	 * @param isIncrease
	 *            if value is true increase level, else decrease.
	 */
	public abstract void changeLevel(boolean isIncrease);

	/**
	 * Retrieves current level
	 * 
	 * @return current level
	 */
	public abstract int getLevel();

	private Activity activity;
	private ImageView view;
	private Hideable hideWorker;

	public AbstractController(Activity activity, ImageView view, Hideable hideWorker)
	{
		this.activity = activity;
		this.view = view;
		this.hideWorker = hideWorker;
		view.setOnTouchListener(this);
	}

	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		int height = view.getHeight();
		// Level is measured from the bottom, so a touch at the bottom gives 0 and one at the top
		// gives height. Touches below the view give a negative value and are ignored.
		int value = height - (int) motionEvent.getY();
		
		if (value >= 0)
		{
			setLevel(value, height);
			updateCurrentLevel(true);
		}
		
		// Blocks the calling thread (the UI thread for touch events) for 100 ms on every touch
		// event.
		sleep();
		hideWorker.scheduleHide();
		return true;
	}

	
	public static void sleep()
	{
		try
		{
			// just to wait for a while
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	protected void updateCurrentLevel(boolean fShowImmediate)
	{
		if (fShowImmediate) {
			hideWorker.scheduleHide();
		}
		view.setImageLevel(getLevel() + DISPLAY_SHIFT);
	}

	/**
	 * Only D-pad up/down and volume up/down change the level; other keys are ignored.
	 */
	public void changeLevel(int key)
	{
		switch (key)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_VOLUME_UP:
			changeLevel(true);
			updateCurrentLevel(true);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			changeLevel(false);
			updateCurrentLevel(true);
			break;
		}
	}

	public static interface Hideable {
		void scheduleHide();
		void cancelHide();
	}
	
}
