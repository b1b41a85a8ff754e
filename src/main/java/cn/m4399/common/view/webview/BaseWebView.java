/*
 * A RelativeLayout that inflates a layout holding a WebView and a back button, configures the
 * WebView, and exposes loading and teardown. Both constructors run initView, which finds the two
 * views, applies the settings, wires the back button and emulates a held Shift key. The back
 * button appears only through refreshBackButton, which callers invoke when history may have
 * changed. A click navigates back and hides the button until the next refresh. removeAllViews
 * destroys the WebView, after which loadUrl does nothing and getWebView returns null.
 */
package cn.m4399.common.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.operate.OperateCenter;

public class BaseWebView extends RelativeLayout {
    private WebView webView;
    private ImageView backButton;

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden at once, and the next refreshBackButton call decides again
                // whether any history remains.
                backButton.setVisibility(GONE);
                webView.goBack();
                webView.clearAnimation();
            }
        });
    }

    private void hideBackButton() {
        // Clearing the animation lets the next refresh start the fade again.
        backButton.clearAnimation();
        backButton.setVisibility(GONE);
    }

    public void refreshBackButton() {
        if (webView != null && webView.canGoBack()) {
            backButton.setVisibility(VISIBLE);
            // The fade starts only when no animation is attached, so repeated refreshes do not
            // restart it. setFillAfter keeps the button at half opacity once the 1.5 seconds end.
            if (backButton.getAnimation() == null) {
                AlphaAnimation aa = new AlphaAnimation(1.0f, 0.5f);
                aa.setDuration(1500);
                aa.setFillAfter(true);
                backButton.startAnimation(aa);
            }
        } else {
            hideBackButton();
        }
    }


    public BaseWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void setupWebSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        String ua = settings.getUserAgentString();
        // OperateCenter's config must be ready before construction. With client id 123, the user
        // agent gains ";4399AndroidLoginSDK/123 4399android".
        ua += ";" + "4399AndroidLoginSDK/" +
                OperateCenter.getInstance().getConfig().getClientID() + " 4399android";
        settings.setUserAgentString(ua);
        // KITKAT_WATCH is API 20, so the mixed-content mode is set from API 21 onward, where
        // setMixedContentMode exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);// 混合内容采用兼容模式
        }
        try {
            settings.setSavePassword(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 模拟按住 Shift 键；反射不可用时改为派发 Shift 按下事件
    private void dispatchShiftKey() {
        try {
            Method method = WebView.class.getMethod("emulateShiftHeld");
            method.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
            KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
            // No matching ACTION_UP is dispatched, so Shift stays logically pressed.
            shiftPressEvent.dispatch(webView, getKeyDispatcherState(), webView);
        }
    }

    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
            // Focus is requested after loading so the page can receive keyboard input.
            webView.requestFocus(View.FOCUS_DOWN);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        if (webView != null) {
            // The WebView is destroyed only after super has detached it from this layout.
            webView.destroy();
            webView = null;
        }
    }

    private void initView(Context context, AttributeSet attrs) {
        RelativeLayout mainView = (RelativeLayout) LayoutInflater.from(context)
                .inflate(ResourceUtils.getLayoutId("m4399loginsdk_view_base_webview"), this);
        // Both ids are looked up by name, so ResourceUtils must be initialised. An unknown name
        // gives id 0 and a null view, and the setup below then fails.
        webView = mainView.findViewById(ResourceUtils.getViewId("webview_base_page"));
        backButton = mainView.findViewById(ResourceUtils.getViewId("webview_back_btn"));

        setupWebSettings();
        setupBackButton();
        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        dispatchShiftKey();
    }

}
