/*
 * Null-tolerant static helpers that pause or resume a WebView along with its host.
 */
package com.rensaria.micro.helper;

import android.webkit.WebView;

/**
 * 跟随 Activity 生命周期暂停、恢复 WebView 的页面和计时器。
 */
public class WebViewUtil {

    public static void onResume(WebView webView) {
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    public static void onPause(WebView webView, boolean finishing) {
        if (webView != null) {
            // 退出时停止页面，避免声音和脚本在后台继续
            if (finishing) {
                webView.stopLoading();
            }
            webView.onPause();
            // pauseTimers acts on every WebView in the process, not only this one, so resuming
            // must call resumeTimers again.
            webView.pauseTimers();
        }
    }
}
