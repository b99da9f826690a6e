/*
 * Drives the music stream volume through the level scale of AbstractController, 0 to DISPLAY_MAX,
 * in ten equal steps. getLevel and setLevel convert between that scale and the stream range
 * 0..MAX_VOL with rounding, and the icon click toggles mute, remembering the volume in effect
 * before muting.
 */
package com.torbedor.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

public class VolumeController extends AbstractController implements View.OnClickListener {
    private int oldValue;
    private ImageView volumeIcon;
    private AudioManager audioManager;
    private final int MAX_VOL;

    private final int VOL_STEPS=10;
    /**
     * Integer division, so the step size is DISPLAY_MAX / 10 rounded down.
     */
    private final int VOL_FACTOR=DISPLAY_MAX/VOL_STEPS;

    public VolumeController(Activity activity, ImageView surface, Hideable hideWorker, ImageView volumeIcon) {
        super(activity, surface, hideWorker);
        this.volumeIcon = volumeIcon;
        this.volumeIcon.setOnClickListener(this);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        MAX_VOL = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        updateCurrentLevel(false);
    }

    @Override
    public void changeLevel(boolean increase) {
       // Moves one step up or down and clamps the result to 0..DISPLAY_MAX.
       int vol=getLevel();
       vol = increase ?
             Math.min(vol + VOL_FACTOR, DISPLAY_MAX) :
             Math.max(vol - VOL_FACTOR, 0);
        setLevel(vol, DISPLAY_MAX);
    }

    @Override
    public void setLevel(int current, int max) {
        // Adding half of max rounds to the nearest stream step. Example: MAX_VOL 15 with current
        // 50 of max 100 gives (750 + 50) / 100 = 8.
        int level = (MAX_VOL * current + (max >> 1)) / max;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
    }

    @Override
    public int getLevel() {
        final int vol=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Rounds to the display scale, then snaps down to a step boundary. Example: with
        // DISPLAY_MAX 100 and MAX_VOL 15, volume 8 gives (800 + 7) / 15 = 53, reported as 50.
        final int ret = (DISPLAY_MAX * vol + (MAX_VOL >> 1)) / MAX_VOL;
        return ret/VOL_FACTOR*VOL_FACTOR;
    }


    @Override
    protected void updateCurrentLevel(boolean noHide) {
        super.updateCurrentLevel(noHide);
        // Image level 1 shows the muted icon and 0 the normal one.
        volumeIcon.setImageLevel(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 ? 1 : 0);
    }

    /**
     * Toggles mute, restoring the previous volume when unmuting
     */
    public void mute() {
        // oldValue starts at 0, so unmuting a volume that reached 0 without a prior mute leaves it
        // at 0.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldValue, 0);
        } else {
            oldValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        updateCurrentLevel(true);
    }

    @Override
    public void onClick(View view) {
        mute();
    }
}
