package com.dortaro.moca.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an action's web page (extra ACTION_URL) or its embedded HTML (extra ACTION_EMBEDDED_HTML)
 * in a WebView.
 */
public class WebPageActivity extends Activity {

    private static final String ACTION_URL = "com.dortaro.moca.ui.ACTION_URL";
    private static final String ACTION_EMBEDDED_HTML = "com.dortaro.moca.ui.ACTION_EMBEDDED_HTML";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        Intent intent = getIntent();
        String url = intent.getStringExtra(ACTION_URL);
        String html = intent.getStringExtra(ACTION_EMBEDDED_HTML);
        // The URL wins when both extras are set; with neither, the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        } else if (html != null) {
            // With a null base URL the HTML has no origin, so relative links in it do not resolve.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }
}
