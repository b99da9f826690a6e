/*
 * Shows the bundled EULA text from a raw resource with accept and decline buttons. Accepting
 * writes a true flag to the default shared preferences and calls Sync2.proceed. isAccepted reads
 * that flag back, false until it is written. Either button then finishes the screen, so declining
 * only closes it and leaves the flag unset.
 */
package com.norvolin.tv.app.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.torbedor.tv.generic.Sync2;
import com.norvolin.tv.app.shared.IOHelper;
import com.norvolin.tv.tv3gtv_by.R;

/**
 * Shows the EULA. Accepting it is stored and lets the sync go on to the network; declining leaves
 * it unaccepted.
 */
public class EulaActivity extends Activity implements View.OnClickListener {

  /**
   * Key of the acceptance flag in the default shared preferences; isAccepted and onClick must use
   * the same key.
   */
  private static final String EULA_ACCEPTED = "EULA_ACCEPTED";

  public static boolean isAccepted(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(EULA_ACCEPTED, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.eula);
    ((TextView) findViewById(R.id.eula_text)).setText(IOHelper.readFile(this, R.raw.eula));
    findViewById(R.id.eula_accept).setOnClickListener(this);
    findViewById(R.id.eula_decline).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.eula_accept) {
      // commit writes synchronously, so isAccepted already returns true by the time Sync2.proceed
      // runs and the sync checks it.
      PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(EULA_ACCEPTED, true).commit();
      Sync2.proceed(this);
    }
    // Runs for both buttons, so the screen never stays open after a choice.
    finish();
  }
}
