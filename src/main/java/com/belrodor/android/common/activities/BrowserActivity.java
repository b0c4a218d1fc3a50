/*
 * Shows a web page in a WebView with JavaScript and DOM storage on. A plain WebViewClient keeps
 * link taps inside the activity, and back walks the page history before closing the screen with a
 * slide.
 */
package com.belrodor.android.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belrodor.android.R;

/**
 * Shows the page of the "url" extra, under the "title" extra when one is given.
 */
public class BrowserActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        String title = getIntent().getStringExtra("title");
        // Without the extra, the layout's own title text stays.
        if (title != null)
            ((TextView) findViewById(R.id.browser_title)).setText(title);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back goes through the pages visited here first, and closes the screen only at the first
        // page.
        if (webView.canGoBack())
            webView.goBack();
        else
            goBack(null);
    }

    public void goBack(View view) {
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }
}
