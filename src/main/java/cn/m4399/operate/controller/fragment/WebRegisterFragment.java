/*
 * Shows the account-registration page in the fragment's web view and turns the redirect back to
 * the configured redirect URL into a login result. loadPage builds the page URL from the session's
 * login URL template, or the built authorize URL, filled from the operate config. initViews
 * registers an interceptor keyed on that same redirect URL, so the URL format and the interception
 * must agree on it. Once an intercepted URL carries "code=", a LoginResult goes to the SdkContext
 * listener and the host activity is finished.
 */
package cn.m4399.operate.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.common.controller.fragment.WebViewFragment;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.common.view.webview.PageInterceptor;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.session.LoginConfig;
import cn.m4399.operate.session.LoginResult;
import cn.m4399.operate.session.SdkContext;

import java.util.Map;

/**
 * Web view to register new account.
 */
public class WebRegisterFragment extends WebViewFragment {

    /**
     * Fills the template positionally with client ID, redirect URL, "TOKEN" and "REGISTER", in
     * that order, so the template's placeholders must follow that order.
     */
    private String buildRegisterUrl() {
        LoginConfig config = SdkContext.getInstance().getSession();
        OperateConfig opConfig = OperateCenter.getInstance().getConfig();

        final String responseType = "TOKEN";
        final String operateType = "REGISTER";

        String loginUrl = config.getLoginUrl();
        // The session's own login URL wins; buildAuthorizeUrl is used only when getLoginUrl
        // returns null.
        String url = String.format(loginUrl != null ? loginUrl : config.buildAuthorizeUrl(),
                opConfig.getClientID(), opConfig.getRedirectUrl(), responseType,
                operateType);
        Map<String, String> extras = opConfig.getExtra();
        // 设置登录辅助信息
        if (null != extras && !TextUtils.isEmpty(extras.get("css_control"))) {
            // The css value is appended raw, with no encoding beyond the pipe replacement below.
            url = url + "&css=" + extras.get("css_control");
        }
        // Applies to the whole URL, css value included, so a css value of "a|b" is sent as
        // "a%7Cb".
        return url.replace("|", "%7C");
    }

    @Override
    public void initViews() {
        addJsHandler(OperateCenter.getInstance().getConfig().getRedirectUrl(),
                new PageInterceptor() {
                    @Override
                    public void onInterceptDone(WebView webView, String url) {
                    }

                    @Override
                    public void onIntercept(WebView webView, String url) {
                        // Redirect URLs without "code=" are ignored and leave the page open.
                        if (url.contains("code=")) {
                            LoginResult result = new LoginResult(
                                    1,
                                    ResourceUtils.getStringId(
                                            "m4399loginsdk_login_success_web_register"));
                            // 登录失败
                            if (result.parseAuthCode(url)) {
                                // 获取登录码失败
                                result = new LoginResult(
                                        258,
                                        ResourceUtils.getStringId(
                                                "m4399loginsdk_register_failure_web_network_error"));
                            }

                            OperateCenter.ValidateListener listener =
                                    SdkContext.getInstance().getListener();
                            // With no listener the result is dropped, but the activity is still
                            // finished below.
                            if (null != listener) {
                                // 传回用户信息或错误信息，停止验证
                                listener.onValidateFinished(result);
                            }

                            // 停止验证流程
                            Activity ui = getActivity();
                            // getActivity is null once the fragment is detached, so finishing is
                            // skipped then.
                            if (null != ui) {
                                ui.finish();
                            }
                        }
                    }
                });
    }

    @Override
    public void loadPage() {
        // The URL is rebuilt on every load, so changes to session or config are picked up.
        baseWebView.loadUrl(buildRegisterUrl());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 标题
        setTitle(ResourceUtils.getStringByKey("m4399loginsdk_login_account_register"));

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
