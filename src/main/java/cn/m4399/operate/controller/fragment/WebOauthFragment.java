/*
 * Loads the OAuth login page in the base WebView and watches for the redirect that completes it.
 * buildLoginUrl fills the session's login or authorize URL template, then appends the saved
 * username history and each non-empty config extra. initViews registers an interceptor on the
 * configured redirect URL; the first intercepted URL containing refresh_token= is parsed into a
 * LoginResult, sent to the session listener, and the activity is finished.
 */
package cn.m4399.operate.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import cn.m4399.common.SdkLog;
import cn.m4399.common.controller.fragment.WebViewFragment;
import cn.m4399.common.model.LoginHistory;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.common.view.webview.PageInterceptor;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.session.LoginConfig;
import cn.m4399.operate.session.LoginResult;
import cn.m4399.operate.session.SdkContext;

import java.util.Map;

/**
 * Web page for OAuth login; reports the result once the redirect URL carries a token.
 */
public class WebOauthFragment extends WebViewFragment {
  /**
   * Set on the first token redirect so later matching URLs report nothing.
   */
  private boolean loginFinished;

  private String buildLoginUrl() {
    LoginConfig session = SdkContext.getInstance().getSession();
    OperateConfig config = OperateCenter.getInstance().getConfig();
    String redirectUrl = config.getRedirectUrl();
    String authUrl = session.getLoginUrl();
    // The session's own login URL wins; the built authorize URL is the fallback.
    if (authUrl == null) {
      authUrl = session.buildAuthorizeUrl();
    }
    // The template must take its arguments in this order: client id, redirect URL, "TOKEN",
    // "LOGIN".
    String reqUrl = String.format(authUrl,
            config.getClientID(),
            redirectUrl,
            "TOKEN",
            "LOGIN");

    StringBuilder urlBuilder = new StringBuilder(reqUrl);
    LoginHistory model = SdkContext.getInstance().getModel();
    if (model != null &&
            model.getUsernameHistory() != null &&
            !model.getUsernameHistory().equals("")) {
      urlBuilder.append("&username_history=");
      // The history is comma separated; commas become "|" here and "%7C" at the end, so "a,b"
      // becomes "a%7Cb".
      urlBuilder.append(model.getUsernameHistory().replace(",", "|"));
      SdkLog.verbose("web reqUrl : " + urlBuilder);
    }

    Map<String, String> configureExtra = config.getExtra();
    if (null != configureExtra) {
      for (Map.Entry<String, String> entry : configureExtra.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        // Entries with an empty key or value are skipped; the rest are appended verbatim in map
        // iteration order.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
          continue;
        }
        urlBuilder.append("&");
        urlBuilder.append(key);
        urlBuilder.append("=");
        urlBuilder.append(value);
      }
    }

    // Replaces every "|" in the whole URL, including any in the template or extras, with its
    // percent-encoded form.
    return urlBuilder.toString().replace("|", "%7C");
  }

  @Override
  public void initViews() {
    PageInterceptor interceptor = new PageInterceptor() {
      @Override
      public void onIntercept(WebView webview, String urlString) {
        // Only handle redirects that carry a refresh token.
        if (!urlString.contains("refresh_token=")) {
          return;
        }

        if (!loginFinished) {
          loginFinished = true;

          LoginResult result = new LoginResult(0,
                  ResourceUtils.getStringId("m4399loginsdk_login_success_web_login"));
          // A token URL that does not parse yields code 257 instead of success code 0.
          if (!result.parseRedirectUrl(urlString)) {
            result = new LoginResult(257,
                    ResourceUtils.getStringId("m4399loginsdk_register_failure_web_network_error"));
          }

          OperateCenter.ValidateListener listener = SdkContext.getInstance().getListener();
          if (listener != null) {
            if (getActivity() != null) {
              // The keyboard is hidden only when a listener is set and a view holds focus.
              InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
              if (imm != null && getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
              }
            }
            listener.onValidateFinished(result);
          }

          Activity activity = getActivity();
          if (activity != null) {
            // Finishes the activity directly rather than through the navigator.
            activity.finish();
          }
        }
      }

      @Override
      public void onInterceptDone(WebView webView, String urlString) {
      }
    };
    addJsHandler(OperateCenter.getInstance().getConfig().getRedirectUrl(), interceptor);
  }

  @Override
  public void loadPage() {
    baseWebView.loadUrl(buildLoginUrl());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setTitle(ResourceUtils.getStringByKey("m4399loginsdk_login_account_login"));
    return super.onCreateView(inflater, container, savedInstanceState);
  }
}
