/*
 * Shows a progress page while the session loads its login config, then routes to the real page.
 * onCreateView starts the ring animation, fills the window, titles the bar by schema and starts
 * loadConfig; on success the session is marked ready and onConfigReady replaces this page with the
 * login-app OAuth fragment when that app is available, else the web login (schema 1) or web
 * register (schema 3) fragment, passing the same arguments. On failure a toast is shown and the
 * activity finishes.
 */
package cn.m4399.operate.controller.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;

import cn.m4399.common.SdkLog;
import cn.m4399.common.controller.fragment.BaseFragment;
import cn.m4399.common.utils.LoginAppChecker;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.common.utils.ToastUtils;
import cn.m4399.common.view.widget.NavigationBarView;
import cn.m4399.operate.controller.Schema;
import cn.m4399.operate.session.LoginConfig;
import cn.m4399.operate.session.SdkContext;

/**
 * 网络请求配置页面：配置未加载到之前，显示此提示界面。之后根据相关请求跳转到相应的页
 * 面，如：登录/注册、GBOX 等。
 */
public class RequestConfigFragment extends BaseFragment {
  private ImageView progressRing;
  /**
   * Captured in the pre-draw callback, so it stays null until the ring is first drawn;
   * onConfigReady checks for that.
   */
  private AnimationDrawable progressAnimation;

  /**
   * 请求配置，成功后跳转到目标页面，失败则提示并结束。
   */
  private void loadConfig() {
    SdkContext.getInstance().getSession().loadConfig(
            new LoginConfig.OnConfigListener() {
              @Override
              public void onFinished(boolean success) {
                SdkLog.verbose("config finished");
                if (success) {
                  // The ready flag is stored on the session in both outcomes before the page moves
                  // on.
                  SdkContext.getInstance().getSession().setResultReady(true);
                  onConfigReady();
                } else {
                  SdkContext.getInstance().getSession().setResultReady(false);
                  // 配置请求错误：结束
                  ToastUtils.showToast(getActivity(), ResourceUtils.getStringByName("m4399loginsdk_config_error"));
                  if (navigator != null) {
                    navigator.onNavigate();
                  }
                }
              }
            });
  }

  private void startOauthLogin() {
    // Same choice OpeHostActivity makes when the web-login flag is already on; mode 0 replaces
    // this page without a back stack entry.
    if (LoginAppChecker.isLoginAppAvailable()) {
      GboxOauthFragment fragment = new GboxOauthFragment();
      fragment.setArguments(arguments);
      navigator.showFragment(fragment, 0);
    } else {
      WebOauthFragment fragment = new WebOauthFragment();
      fragment.setArguments(arguments);
      navigator.showFragment(fragment, 0);
    }
  }

  private void startRegister() {
    if (LoginAppChecker.isLoginAppAvailable()) {
      GboxOauthFragment fragment = new GboxOauthFragment();
      fragment.setArguments(arguments);
      navigator.showFragment(fragment, 0);
    } else {
      WebRegisterFragment fragment = new WebRegisterFragment();
      fragment.setArguments(arguments);
      navigator.showFragment(fragment, 0);
    }
  }

  private void onConfigReady() {
    // Without a navigator there is no host to switch pages in, so nothing further is shown.
    if (navigator == null) {
      return;
    }
    if (progressAnimation != null && progressAnimation.isRunning()) {
      progressAnimation.stop();
    }

    // 请求 config 成功：提前判断是否可以调起 gbox oauth，转换目的地
    switch (schema) {
      case 1:
        startOauthLogin();
        break;
      case 3:
        startRegister();
        break;
    }
  }

  @Override
  protected void initData() {
    arguments = getArguments();
    if (arguments != null) {
      Schema schema = (Schema) arguments.getSerializable("schema");
      if (schema != null) {
        this.schema = schema.getCode();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399loginsdk_com_dialog_progress"), container, false);

    progressRing = rootView.findViewById(ResourceUtils.getViewId("com_pgd_ring"));
    progressRing.getViewTreeObserver()
            .addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                      @Override
                      public boolean onPreDraw() {
                        // The drawable is read once drawing starts; returning true lets the frame
                        // proceed.
                        progressAnimation = (AnimationDrawable) progressRing.getDrawable();
                        progressAnimation.start();
                        return true;
                      }
                    });

    Window window = getActivity().getWindow();
    // Widens the host window, which OpeHostActivity may have styled as a dialog, to fill the
    // screen.
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    NavigationBarView navigationBarView = rootView.findViewById(ResourceUtils.getViewId("webview_navigation_bar"));
    navigationBarView.setListener(
            new NavigationBarView.BackClickListener() {
              @Override
              public void onBackClick() {
                // Back from the bar ends the whole flow instead of popping, and reports nothing to
                // the listener.
                navigator.onNavigate();
              }
            });

    // loadConfig is started on every view creation, so recreating the view issues another request.
    loadConfig();
    switch (schema) {
      case 1:
        navigationBarView.setTitle(ResourceUtils.getStringByKey("m4399loginsdk_login_account_login"));
        break;
      case 3:
        navigationBarView.setTitle(ResourceUtils.getStringByKey("m4399loginsdk_login_account_register"));
        break;
    }

    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels the session requester's work when this page is destroyed, including after a
    // successful switch to the next page.
    SdkContext.getInstance().getSession().getRequester().cancel();
  }
}
