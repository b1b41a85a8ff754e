/*
 * Shows a network problem page and returns to the login flow once the network is back. errorType,
 * read from the "error_type" argument with default 1, picks the view: 3 proxy error, 2 timeout,
 * anything else no network with a toast. Tapping the error view rechecks, and resuming with type 1
 * and a connection returns automatically, either to the WebViewFragment this page replaced or to a
 * new RequestConfigFragment with the same arguments. Back presses that reach onDismissed report a
 * cancel (260) to the session listener.
 */
package cn.m4399.operate.controller.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.m4399.common.controller.fragment.BaseFragment;
import cn.m4399.common.controller.fragment.WebViewFragment;
import cn.m4399.common.utils.NetUtils;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.common.view.widget.NavigationBarView;
import cn.m4399.common.view.widget.NetworkErrorView;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.controller.Schema;
import cn.m4399.operate.session.LoginResult;
import cn.m4399.operate.session.SdkContext;

/**
 * 网络不可用页
 */
public class NetworkErrorFragment extends BaseFragment {
  private Toast toast;
  private NetworkErrorView errorView;
  /**
   * 1 means no network, 2 timeout, 3 proxy error; any other value is drawn like 1.
   */
  private int errorType = 1;

  /**
   * 刷新状态：代理错误、网络恢复或网络异常。
   */
  private void refreshState() {
    // A tap rechecks only connectivity, so type 2 with a connection returns, while type 3 always
    // stays on the proxy error.
    if (errorType == 3) {
      errorView.showProxyError();
    } else if (NetUtils.isNetworkConnected()) {
      // 网络恢复：返回界面
      returnToPrevious();
    } else {
      errorView.showNoNetwork();
      toast.show();
    }
  }

  private void returnToPrevious() {
    // 有网络，返回到之前的界面：可能是 WebView，也可以是登录入口页面。
    if (parentFragment instanceof WebViewFragment) {
      parentFragment.setArguments(arguments);
      // Mode 0 replaces without a back stack entry, so this page is not kept.
      navigator.showFragment((BaseFragment) parentFragment, 0);
    } else {
      RequestConfigFragment fragment = new RequestConfigFragment();
      fragment.setArguments(arguments);
      navigator.showFragment(fragment, 0);
    }
  }

  private void updateErrorView() {
    // 根据错误类型进行处理，不只是网络问题
    if (errorType == 3) {
      errorView.showProxyError();
    } else if (errorType == 2) {
      errorView.showTimeout();
    } else {
      errorView.showNoNetwork();
      toast.show();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399loginsdk_fragment_network_error"), container, false);

    NavigationBarView navigationBar = rootView.findViewById(ResourceUtils.getViewId("webview_navigation_bar"));
    navigationBar.setTitle(ResourceUtils.getStringByKey("m4399loginsdk_login_network_error"));
    navigationBar.setListener(
            new NavigationBarView.BackClickListener() {
              @Override
              public void onBackClick() {
                if (navigator != null) {
                  // Goes through BaseActivity.onBackPressed, which calls onDismissed and so
                  // reports the cancel before popping or finishing.
                  navigator.onBackPressed();
                }
              }
            });
    errorView = rootView.findViewById(ResourceUtils.getViewId("webview_network_error"));
    errorView.setCheckBtnListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                openNetworkSettings(NetworkErrorFragment.this);
              }
            });
    errorView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                refreshState();
              }
            });

    // Built once here so refreshState and updateErrorView can reshow it and onPause can cancel it.
    toast = Toast.makeText(getActivity(), ResourceUtils.getStringByKey("m4399loginsdk_please_check_network"), Toast.LENGTH_SHORT);

    updateErrorView();

    return rootView;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (toast != null) {
      toast.cancel();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // 网络恢复且错误类型为网络未连接时，返回之前的页面
    if (NetUtils.isNetworkConnected() && errorType == 1) {
      returnToPrevious();
    }
  }

  /**
   * 用户主动取消登录/注册，进行回调结果。
   */
  private void cancelLogin() {
    OperateCenter.ValidateListener listener = SdkContext.getInstance().getListener();
    LoginResult result = new LoginResult(260, ResourceUtils.getStringByName("m4399loginsdk_login_cancled"));
    // Same code 260 for both; schema 3 only swaps in the registration message.
    if (schema == 3) {
      result = new LoginResult(260, ResourceUtils.getStringByName("m4399loginsdk_login_cancled_register"));
    }
    if (listener != null) {
      listener.onValidateFinished(result);
    }
  }

  @Override
  protected void initData() {
    arguments = getArguments();
    if (arguments != null) {
      errorType = arguments.getInt("error_type", 1);
      schema = ((Schema) arguments.getSerializable("schema")).getCode();
    }
  }

  /**
   * 跳转到手机设置界面以便设置网络。
   *
   * @param target 需要跳转的承载
   */
  private void openNetworkSettings(Fragment target) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
      // 3.0 以上跳转到设置界面
      target.startActivity(new Intent(Settings.ACTION_SETTINGS));
    } else {
      // 其它版本跳转到无线网络设置界面
      target.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
  }

  @Override
  public void onDismissed() {
    cancelLogin();
  }
}
