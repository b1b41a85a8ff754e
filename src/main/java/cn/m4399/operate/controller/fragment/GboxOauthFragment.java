/*
 * Hands login or registration to an external login app through an OAuth intent and reports its
 * answer. onCreateView shows a progress dialog, onActivityCreated starts the app for schema 1 or
 * 3, and onActivityResult dismisses the dialog, turns the returned intent into a LoginResult,
 * passes it to the session listener and closes the flow through the navigator. The host window is
 * hidden on pause and shown again by OpeHostActivity.onResume.
 */
package cn.m4399.operate.controller.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import cn.m4399.common.SdkLog;
import cn.m4399.common.controller.fragment.BaseFragment;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.common.utils.ToastUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.controller.Schema;
import cn.m4399.operate.session.LoginResult;
import cn.m4399.operate.session.SdkContext;

/**
 * 负责 GBOX 登录的页面承载业务
 */
public class GboxOauthFragment extends BaseFragment {
  /**
   * Non-null only while a dialog from showProgress exists; dismissProgress resets it, so callers
   * check isProgressShowing first.
   */
  private Dialog progressDialog;

  /**
   * Launch the login activity in gbox.
   *
   * @param target Where you want to start the login activity.
   */
  private void launchGbox(Fragment target) {
    try {
      String clientId = OperateCenter.getInstance().getConfig().getClientID();
      // The client id is sent both as client_id and as game_id; request code 0 is not checked in
      // onActivityResult.
      Intent intent = new Intent("com.m4399.gamecenter.action.OAUTH");
      intent.putExtra("client_id", clientId);
      intent.putExtra("game_id", clientId);
      target.startActivityForResult(intent, 0);
    } catch (Exception e) {
      // Reached when no activity handles the action or the start fails; the page stays up with its
      // dialog closed and nothing is reported.
      ToastUtils.showToast(getActivity().getApplicationContext(), ResourceUtils.getStringByName("m4399loginsdk_gbox_failure"));
      if (isProgressShowing()) {
        dismissProgress();
      }
      SdkLog.verbose("start game box failure");
      e.printStackTrace();
    }
  }

  private void dismissProgress() {
    progressDialog.dismiss();
    progressDialog = null;
  }

  private boolean isActivityAlive() {
    return getActivity() != null && !getActivity().isFinishing();
  }

  private boolean isProgressShowing() {
    return progressDialog != null && progressDialog.isShowing();
  }

  private void showProgress() {
    if (isProgressShowing()) {
      dismissProgress();
    }

    if (isActivityAlive()) {
      try {
        progressDialog = new Dialog(getActivity(), ResourceUtils.getStyleId("m4399ActivityStyle"));
        progressDialog.setContentView(ResourceUtils.getLayoutId("m4399loginsdk_com_dialog_progress_no_nav"));
        progressDialog.show();
        // The ring's AnimationDrawable is started from a pre-draw callback, once the dialog view
        // is being drawn; returning true lets drawing go on.
        final ImageView ring = progressDialog.findViewById(ResourceUtils.getViewId("com_pgd_ring"));
        ring.getViewTreeObserver()
                .addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                          @Override
                          public boolean onPreDraw() {
                            ((AnimationDrawable) ring.getDrawable()).start();
                            return true;
                          }
                        });
      } catch (Exception e) {
        SdkLog.verbose("ERROR: show progress dialog failed before open gbox oauth: %s"+ e.getMessage());
      }
    }
  }

  @Override
  protected void initData() {
    // When the argument is missing, the inherited schema field keeps its prior value, and
    // onActivityCreated launches nothing unless it is 1 or 3.
    Schema schema = (Schema) getArguments().getSerializable("schema");
    if (schema != null) {
      this.schema = schema.getCode();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    switch (this.schema) {
      case 1:
      case 3:
        launchGbox(this);
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (isProgressShowing()) {
      dismissProgress();
    }

    LoginResult result;
    // A null intent is treated as a protocol error (259). Result codes other than OK count as no
    // result (259), like CANCELED.
    if (data != null) {
      // This success result (code 2) survives only on the RESULT_OK path when parseIntent accepts
      // the data; every other branch replaces it with code 259.
      result = new LoginResult(2, ResourceUtils.getStringId("m4399loginsdk_login_success_gbox"));
      switch (resultCode) {
        case Activity.RESULT_CANCELED:
        default:
          result = new LoginResult(259, ResourceUtils.getStringId("m4399loginsdk_login_failure_gbox_oauth_no_result"));
          break;
        case Activity.RESULT_OK:
          getActivity().setVisible(false);
          if (result.parseIntent(data)) {
            OperateCenter.ValidateListener listener = SdkContext.getInstance().getListener();
            if (listener != null) {
              listener.onValidateFinished(result);
            }
            // Returns early so the listener is not called a second time below.
            navigator.onNavigate();
            return;
          }
          result = new LoginResult(259, ResourceUtils.getStringId("m4399loginsdk_login_failure_gbox_oauth_no_result"));
          break;
      }
    } else {
      result = new LoginResult(259, ResourceUtils.getStringId("m4399loginsdk_login_failure_gbox_sso_result_error"));
    }

    // Every failure path ends here: the listener gets the 259 result, then the activity finishes
    // if a navigator is still set.
    OperateCenter.ValidateListener listener = SdkContext.getInstance().getListener();
    if (listener != null) {
      listener.onValidateFinished(result);
    }
    if (navigator != null) {
      navigator.onNavigate();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399loginsdk_com_dialog_progress"), container, false);

    getActivity().setTheme(ResourceUtils.getStyleId("m4399ActivityStyle"));
    // The dialog opens before onActivityCreated launches the app and stays until a result arrives
    // or the launch fails.
    showProgress();
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cleared so a result delivered after destruction skips the final onNavigate of the failure
    // path.
    navigator = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Fades out and hides the host window whenever this page pauses, such as while the login app
    // is in front.
    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    getActivity().setVisible(false);
  }
}
