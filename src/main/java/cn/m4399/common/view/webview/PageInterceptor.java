/*
 * Callbacks for a matched URL's start and for its finish or failure.
 */
package cn.m4399.common.view.webview;

import android.webkit.WebView;

public interface PageInterceptor {

    void onIntercept(WebView view, String url);

    void onInterceptDone(WebView webView, String url);
}
