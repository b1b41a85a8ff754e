/*
 * Routes WebView navigations to PageInterceptor instances keyed by URL substring. Subclasses
 * supply the map through createInterceptors, which is called lazily on the first page start or URL
 * override. When a URL contains a key, that interceptor's onIntercept runs and the key is stored
 * in matchedKey. The next page finish or load error calls that interceptor's onInterceptDone and
 * clears the key. Only the first matching key is used, and because the map is a HashMap, that
 * order is unspecified when several keys match.
 */
package cn.m4399.common.view.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.common.SdkLog;

public abstract class InterceptWebViewClient extends WebViewClient {
    private HashMap<String, PageInterceptor> interceptors = null;
    /**
     * Holds only one pending key, so a second match before a finish or error replaces the first.
     */
    private String matchedKey = null;

    public void setup(Context context) {

    }

    public abstract HashMap<String, PageInterceptor> createInterceptors();

    /**
     * 页面开始加载时，交给第一个 key 被 url 包含的拦截器处理。
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        SdkLog.verbose(url);

        // If createInterceptors returns null, the field stays null and the call is retried on the
        // next event.
        if (interceptors == null) {
            interceptors = createInterceptors();
        }
        if (interceptors != null) {
            for (Map.Entry<String, PageInterceptor> entry : interceptors.entrySet()) {
                if (url.contains(entry.getKey())) {
                    PageInterceptor interceptor = entry.getValue();
                    if (interceptor != null) {
                        interceptor.onIntercept(view, url);
                        matchedKey = entry.getKey();
                        SdkLog.debug("TestIntercept interceptor url="
                                + url);
                    }
                    // The loop stops at the first containing key even when its interceptor is
                    // null, so a null value keeps later keys from matching.
                    break;
                }
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        SdkLog.verbose(url);
        view.requestFocus(View.FOCUS_DOWN);

        if (matchedKey != null) {
            // This lookup is non-null because matchedKey is set only from an entry whose
            // interceptor was non-null.
            interceptors.get(matchedKey).onInterceptDone(view, url);
            matchedKey = null;
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        SdkLog.verbose(failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);

        if (matchedKey != null) {
            interceptors.get(matchedKey).onInterceptDone(view, failingUrl);
            matchedKey = null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (interceptors == null) {
            interceptors = createInterceptors();
        }
        boolean shouldOverrideUrl = false;
        if (interceptors != null) {
            for (Map.Entry<String, PageInterceptor> entry : interceptors.entrySet()) {
                if (url.contains(entry.getKey())) {
                    PageInterceptor interceptor = entry.getValue();
                    if (interceptor != null) {
                        interceptor.onIntercept(view, url);
                        matchedKey = entry.getKey();
                        shouldOverrideUrl = true;
                        SdkLog.debug("TestIntercept interceptor url="
                                + url);
                    }
                    break;
                }
            }
        }
        // Returning true keeps the WebView from loading the URL itself, while unmatched URLs fall
        // through to the default handling.
        if (shouldOverrideUrl) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
