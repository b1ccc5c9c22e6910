/*
 * Screen that shows one web page: the title text and the URL come from intent extras, the back
 * icon closes the screen, and the page loads inside the WebView.
 */
package com.green.marmot.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.green.marmot.R;
import com.green.marmot.vpn.BaseActivity;

/**
 * Shows the page of extra "weburl" under the title of extra "webtitle".
 */
public class WebActivity extends BaseActivity {

    @Override
    protected int setLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    public void initView() {
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("webtitle"));
    }

    @Override
    public void initData() {
        WebView webView = findViewById(R.id.webview);
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("weburl"));
    }
}
