package com.norvolin.tv.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.norvolin.tv.tv3gtv_by.R;

/**
 * Shows the link given as the intent's data; the close button ends it.
 */
public class WebViewActivity extends Activity implements View.OnClickListener {

  /**
   * The page to load is the intent's data string. The close button does nothing but finish.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.webview);
    ((WebView) findViewById(R.id.webview)).loadUrl(getIntent().getDataString());
    findViewById(R.id.close).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    finish();
  }
}
