/*
 * Shows a single web page, whose URL and title arrive as intent extras, with a back button that
 * closes the activity.
 */
package com.lanlelio.tdx;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebViewActivity extends Activity {

    /**
     * Extra keys; Profile.OpenLink fills these same url and title keys.
     */
    public static final String WEBSITE_ADDRESS = "url";
    public static final String TITLE = "title";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String url = getIntent().getStringExtra(WEBSITE_ADDRESS);
        String title = getIntent().getStringExtra(TITLE);

        // A missing or empty url makes the activity call finish().
        if (url == null || url.isEmpty()) finish();

        setContentView(R.layout.activity_webview);
        WebView myWebView = (WebView) findViewById(R.id.nyc_poi_webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.loadUrl(url);
        ((TextView)findViewById(R.id.titleTxt)).setText(title);
    }

    /**
     * Only the back button is handled, and it finishes the activity.
     */
    public void webClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
        }
    }
}
