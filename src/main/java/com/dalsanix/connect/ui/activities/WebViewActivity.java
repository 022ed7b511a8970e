package com.dalsanix.connect.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.anywhere.link.R;

/**
 * Shows the page named by the "web_view_url" extra in a WebView with JavaScript enabled. The
 * caller checks for network before opening it.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        WebView webView = findViewById(R.id.web_view);
        // The page's scripts only run with this set.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("web_view_url"));

        // Finishing closes the page; the WebView's own history is not stepped back.
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
    }
}
