/*
 * Keeps http and https links inside the WebView and passes any other scheme to the system as an
 * ACTION_VIEW intent.
 */
package com.rensaria.micro.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rensaria.micro.helper.LogUtil;

/**
 * 游戏页面的 WebViewClient：网页留在 WebView 中，其它协议交给系统打开。
 */
public class H5WebClient extends WebViewClient {
    protected final Activity activity;
    protected final String gameUrl;

    public H5WebClient(Activity activity, String gameUrl) {
        this.activity = activity;
        this.gameUrl = gameUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (URLUtil.isNetworkUrl(url)) {
            // Returning false lets the WebView load the network URL itself.
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            LogUtil.info("no app for " + url);
        }
        return true;
    }
}
