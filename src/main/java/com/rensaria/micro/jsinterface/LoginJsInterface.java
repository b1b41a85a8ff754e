/*
 * Lets page script start the login SDK. The constructor initializes the SDK once per process,
 * using the client ID and redirect URL from resources and this instance's listener; a later login
 * passes the listener again. login moves to the UI thread before calling the SDK. On success the
 * listener stores the result in LoginManager, writes user cookies for the game URL and reloads the
 * game. On failure it shows the result message as a toast and leaves any earlier user in place.
 */
package com.rensaria.micro.jsinterface;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.rensaria.micro.R;
import com.rensaria.micro.service.CookieUtils;
import com.rensaria.micro.service.LoginManager;

import cn.m4399.common.model.SDKResult;
import cn.m4399.common.utils.ToastUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;

/**
 * 网页通过 window.H5GameContainerJs.login() 调起登录 SDK；登录成功后写入用户 cookie 并重新加载游戏。
 */
public class LoginJsInterface {
    private final Activity activity;
    private final WebView webView;

    private final OperateCenter.ValidateListener listener = new OperateCenter.ValidateListener() {
        @Override
        public void onValidateFinished(SDKResult result) {
            if (result.isSuccessful()) {
                LoginManager.getInstance().setUserInfo(result);
                // Cookies are written before loadUrl so the reloaded game page request already
                // carries the new user.
                CookieUtils.setUserCookie(activity, result);
                webView.loadUrl(activity.getString(R.string.game_url));
            } else {
                ToastUtils.showToast(activity, result.getResultMsg());
            }
        }
    };

    public LoginJsInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // SDK 在进程内只初始化一次
        if (OperateCenter.getInstance().getConfig() == null) {
            OperateConfig config = new OperateConfig.Builder()
                    .setClientID(activity.getString(R.string.login_client_id))
                    .setRedirectUrl(activity.getString(R.string.login_redirect_url))
                    .build();
            OperateCenter.getInstance().init(activity, config, listener);
        }
    }

    @JavascriptInterface
    public void login() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OperateCenter.getInstance().login(activity, listener);
            }
        });
    }
}
