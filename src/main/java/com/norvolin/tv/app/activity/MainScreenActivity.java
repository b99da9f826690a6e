/*
 * Drives the launcher screen. On create it opens the EULA screen when the EULA is not yet
 * accepted, reloads ads, starts a new statistics session, and builds a ChannelsController over the
 * channel gallery and clip list, restoring the saved gallery position. Between onResume and
 * onPause it listens for the sync's update broadcast, stores the update URL and shows a yes/no
 * dialog that opens that URL. The channel preview is resumed and paused in step with the screen.
 * The options menu opens the about dialog or the registration settings.
 */
package com.norvolin.tv.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torbedor.tv.ChannelListAdapter;
import com.torbedor.tv.ClipListAdapter;
import com.torbedor.tv.database.VideoStream;
import com.torbedor.tv.generic.AdProvider;
import com.torbedor.tv.generic.Sync2;
import com.torbedor.tv.generic.TvApplication;
import com.torbedor.tv.utils.ChannelsController;
import com.norvolin.tv.app.RegistrationPreferencesActivity;
import com.norvolin.tv.app.shared.SpbAboutDialog;
import com.norvolin.tv.tv3gtv_by.R;

/**
 * The launcher: browses the channels with their previews and the clips of video-on-demand
 * channels, and offers an update when the sync finds one.
 */
public class MainScreenActivity extends ChannelsController.ChannelsBrowserActivity {

  // VideoStream.Open shows this dialog when the SIM's operator is not allowed.
  public static final int DIALOG_UNSUPPORTED_OPERATOR = 5;
  /**
   * Id for showDialog and onCreateDialog; it must differ from DIALOG_UNSUPPORTED_OPERATOR so each
   * id builds its own dialog.
   */
  private static final int DIALOG_UPDATE = 6;

  private ChannelsController mChannels;
  /**
   * Written by the update broadcast before the dialog is shown. The yes button reads it at click
   * time, not when the dialog is built, because a managed dialog is created once and reused, so a
   * later broadcast's URL still applies.
   */
  private String mUpdateUrl;

  private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      mUpdateUrl = intent.getStringExtra(Sync2.AUTOUPDATE_URL_EXTRA);
      showDialog(DIALOG_UPDATE);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    // The EULA screen opens on top, but creation carries on, so the channel list is built behind
    // it either way.
    if (!EulaActivity.isAccepted(this)) {
      startActivity(new Intent(this, EulaActivity.class));
    }
    AdProvider.Reload(this);
    // each start of the app is a new statistics session
    VideoStream.Session.next(this);

    mChannels = new ChannelsController(this,
        new ChannelListAdapter(this, TvApplication.getLogoCache(), R.layout.channel_item, false),
        new ClipListAdapter(this,
            findViewById(R.id.mrss_waiting),
            R.layout.clip_item,
            R.drawable.vod_default,
            (int) getResources().getDimension(R.dimen.logo_vod_width),
            (int) getResources().getDimension(R.dimen.logo_vod_height)));
    // Restores the last selected channel; loadPosition ignores a saved position outside the
    // gallery's current count.
    mChannels.mGallery.loadPosition();
  }

  @Override
  protected void onResume() {
    super.onResume();
    final IntentFilter filter = new IntentFilter(Sync2.AUTOUPDATE_RECEIVED);
    // From Android 13 on a receiver of the app's own broadcasts is registered as not exported.
    if (Build.VERSION.SDK_INT >= 33)
      registerReceiver(mUpdateReceiver, filter, RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(mUpdateReceiver, filter);
    // The preview refresh runs only while the screen is resumed; onPause stops it again.
    mChannels.mPreview.Resume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Paired with the registration in onResume, so updates are heard only while the screen is in
    // front. Unregistering a receiver that is not registered throws, so this pairing must be kept.
    unregisterReceiver(mUpdateReceiver);
    mChannels.mPreview.Pause();
  }

  @Override
  public void onTvChannelSelected(Cursor cursor) {
    // ChannelsController calls this on each gallery selection; it decides there between the
    // preview, the clip list and the disabled note.
    mChannels.ShowPreview(cursor);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_UNSUPPORTED_OPERATOR:
        return new AlertDialog.Builder(this)
            .setTitle(R.string.unsupported_operator_title)
            .setMessage(R.string.unsupported_operator_message)
            .setPositiveButton(android.R.string.ok, null)
            .create();
      case DIALOG_UPDATE:
        return new AlertDialog.Builder(this)
            .setTitle(R.string.update_available)
            .setMessage(R.string.update_now_question)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Opens the stored update URL with whatever app handles ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUpdateUrl)));
              }
            })
            .setNegativeButton(android.R.string.no, null)
            .create();
      default:
        // Any other id goes to the base class.
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.channel_list_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.about:
        SpbAboutDialog.makeDialog(this).show();
        return true;
      case R.id.registration_settings:
        startActivity(new Intent(this, RegistrationPreferencesActivity.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
