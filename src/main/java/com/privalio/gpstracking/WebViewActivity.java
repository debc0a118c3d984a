/*
 * Shows the saved server address in a full-screen WebView with JavaScript on.
 */
package com.privalio.gpstracking;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The server's own web interface, at the saved "url". */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // Null when no URL has been saved.
        webView.loadUrl(PreferenceManager.getDefaultSharedPreferences(this).getString("url", null));
    }
}
