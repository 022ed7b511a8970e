/*
 * Shows the terms page in a web view with JavaScript enabled, loading a fixed address;
 * SignUpActivity opens it only when a network connection is available.
 */
package com.dalsanix.connect.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.anywhere.link.R;

public class TermsAndCondition extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_condition);


        WebView myWebView = findViewById(R.id.web_view);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl("https://app.example/w/privacypolicy");

        // Back simply finishes, returning to whichever screen opened it.
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
    }
}
