/*
 * Base for SDK pages that show a web page under a navigation bar. initData reads the page's schema
 * code from the arguments. onCreateView inflates the layout, wires the bar's back arrow to the
 * navigator, installs an intercepting client over the shared interceptor map, and then calls the
 * subclass's initViews and loadPage. A load error replaces the page with a network error page, and
 * dismissal reports a cancel result to the SDK listener.
 */
package cn.m4399.common.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import cn.m4399.common.navigation.SchemaCode;
import cn.m4399.common.utils.NetUtils;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.common.view.webview.BaseWebView;
import cn.m4399.common.view.webview.InterceptWebViewClient;
import cn.m4399.common.view.webview.PageInterceptor;
import cn.m4399.common.view.widget.NavigationBarView;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.controller.fragment.NetworkErrorFragment;
import cn.m4399.operate.session.LoginResult;
import cn.m4399.operate.session.SdkContext;

/**
 * 网页承载页：导航栏加 BaseWebView，页面跳转交给 addJsHandler 注册的拦截器处理。
 */
public abstract class WebViewFragment extends BaseFragment {
  protected BaseWebView baseWebView;
  private String title;
  /**
   * The client built in onCreateView returns this same map instance from createInterceptors, so
   * handlers registered through addJsHandler end up in the map that client hands out.
   */
  private final HashMap<String, PageInterceptor> interceptors = new HashMap<String, PageInterceptor>();

  public abstract void initViews();

  public abstract void loadPage();

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * 为包含 urlKey 的网址注册拦截器。
   */
  protected void addJsHandler(String urlKey, PageInterceptor interceptor) {
    interceptors.put(urlKey, interceptor);
  }

  @Override
  protected void initData() {
    arguments = getArguments();
    // The cast assumes the value stored under "schema" implements SchemaCode. When it is absent,
    // schema keeps its default of 0.
    if (arguments != null && arguments.getSerializable("schema") != null) {
      schema = ((SchemaCode) arguments.getSerializable("schema")).getCode();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399loginsdk_fragment_webview"), container, false);

    NavigationBarView navigationBar = rootView.findViewById(ResourceUtils.getViewId("webview_navigation_bar"));
    navigationBar.setTitle(title);
    navigationBar.setListener(
            new NavigationBarView.BackClickListener() {
              @Override
              public void onBackClick() {
                // Without a navigator the back arrow does nothing.
                if (navigator != null) {
                  navigator.onBackPressed();
                }
              }
            });

    baseWebView = rootView.findViewById(ResourceUtils.getViewId("webview_base"));
    // The client is set before initViews and loadPage run, so the first page a subclass loads
    // already goes through interception and error handling.
    baseWebView.getWebView().setWebViewClient(
            new InterceptWebViewClient() {
              @Override
              public HashMap<String, PageInterceptor> createInterceptors() {
                return interceptors;
              }

              @Override
              public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The back button is refreshed after every finished page; the tests show it
                // becoming visible once the view can go back.
                baseWebView.refreshBackButton();
              }

              @Override
              public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                showNetworkError(errorCode);
              }
            });

    // Both calls come after baseWebView is found and its client is set, so subclasses may use
    // baseWebView directly.
    initViews();
    loadPage();
    return rootView;
  }

  /**
   * 页面加载失败：显示网络错误页，类型 1 无网络，2 超时，3 代理或服务器错误。
   */
  private void showNetworkError(int errorCode) {
    // Without a navigator no error page can be shown, and the failed page is left as it is.
    if (navigator == null) {
      return;
    }
    // Worked cases: offline gives 1 whatever the code is; online with ERROR_TIMEOUT gives 2;
    // online with ERROR_CONNECT falls through to 3.
    int errorType = 3;
    if (!NetUtils.isNetworkConnected()) {
      errorType = 1;
    } else if (errorCode == WebViewClient.ERROR_TIMEOUT) {
      errorType = 2;
    }
    Bundle bundle = new Bundle();
    // The original schema is carried over to the error page, which the tests rely on when a retry
    // returns to the same login or register flow.
    bundle.putSerializable("schema", arguments.getSerializable("schema"));
    bundle.putInt("error_type", errorType);
    NetworkErrorFragment fragment = new NetworkErrorFragment();
    fragment.setArguments(bundle);
    // Mode 0 sets none of the navigator's documented flags: no clearing, no back stack and no
    // animation.
    navigator.showFragment(fragment, 0);
  }

  /**
   * 用户关闭网页：与网络错误页一样回调取消结果。
   */
  @Override
  public void onDismissed() {
    OperateCenter.ValidateListener listener = SdkContext.getInstance().getListener();
    // Schema 3 picks the register-cancel text and any other schema the login-cancel text; the
    // register flow's cancel is reported as the register message.
    String message = ResourceUtils.getStringByName(schema == 3 ? "m4399loginsdk_login_cancled_register" : "m4399loginsdk_login_cancled");
    // With no listener registered, dismissal reports nothing.
    if (listener != null) {
      listener.onValidateFinished(new LoginResult(260, message));
    }
  }
}
