/*
 * Hosts the login flow's fragments in one activity. onCreate finishes with a toast when
 * OperateCenter has no config; otherwise the subclass sets the layout, the configured orientation
 * is applied, and it shows either the network-error fragment (code 4) or the fragment the subclass
 * builds for the intent's "schema" extra, with all intent extras as its arguments. showFragment
 * replaces the container's fragment according to bits in switchMode, and fragments navigate,
 * dismiss or close the activity through the FragmentNavigator methods. currentFragment holds the
 * last fragment requested, which onBackPressed consults.
 */
package cn.m4399.operate.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import cn.m4399.common.controller.fragment.BaseFragment;
import cn.m4399.common.navigation.FragmentNavigator;
import cn.m4399.common.navigation.SchemaCode;
import cn.m4399.common.utils.NetUtils;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.operate.OperateCenter;

import java.util.List;

/**
 * 登录/注册的基本承载 Activity，用于启动，然后生成 BaseFragment：WebViewFragment 、
 * RequestConfigFragment、GboxOauthFragment。
 * <p>
 * BaseActivity 本身不做任何实际的登录、注册事物，只用于启动和生成 BaseFragment.负责
 * 根据请求生成 BaseFragment 子类并展示。
 */
public abstract class BaseActivity extends FragmentActivity implements FragmentNavigator {
  /**
   * Static, so shared by every instance; resolved in onCreate before the first showFragment, which
   * replaces into it.
   */
  private static int fragmentContainerId;
  private BaseFragment currentFragment;
  private boolean transitionLocked;

  // 判断是否存在 OperateConfig
  private boolean hasConfig() {
    return OperateCenter.getInstance().getConfig() != null;
  }

  /**
   * Yields null when the intent has no "schema" extra; onCreate then shows no fragment at all.
   */
  private SchemaCode getSchema() {
    return (SchemaCode) getIntent().getSerializableExtra("schema");
  }

  // Return the visible Fragment, or null.
  private Fragment getVisibleFragment() {
    List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
    if (fragments != null) {
      for (Fragment fragment : fragments) {
        if (fragment != null && fragment.isVisible()) {
          return fragment;
        }
      }
    }

    return null;
  }

  /**
   * 子类实现，创建需要的 Fragment。
   *
   * @param schemaCode 创建 Fragment 的条件
   * @return 具体动作（登录/注册）的承载 Fragment
   */
  protected abstract BaseFragment createFragment(SchemaCode schemaCode);

  /**
   * 子类实现，决定 contentView 的值以及其它处理。
   */
  protected abstract void setupContentView();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!hasConfig()) {
      Toast.makeText(this, ResourceUtils.getStringId("m4399loginsdk_null_error"), Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    setupContentView();
    setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());

    fragmentContainerId = ResourceUtils.getViewId("fragment_container");
    if (!NetUtils.isNetworkConnected()) {
      // 无网络：拒绝登录动作、注册动作
      BaseFragment errorFragment = createFragment(new Schema(4));
      // The error fragment gets the same extras, so it keeps the schema and any error_type for
      // returning or reporting a cancel.
      errorFragment.setArguments(getIntent().getExtras());
      // Mode 0 sets no bit: a plain replace with no animation, no back stack entry and no
      // clearing.
      showFragment(errorFragment, 0);
      return;
    }

    // 根据条件创建 Fragment
    if (getSchema() != null) {
      BaseFragment fragment = createFragment(getSchema());
      fragment.setArguments(getIntent().getExtras());
      showFragment(fragment, 0);
    }
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
  }

  @Override
  public void showFragment(BaseFragment newFragment, int switchMode) {
    // Recorded before the null/lock check, so even a null request resets what onBackPressed checks
    // for cancelability.
    currentFragment = newFragment;

    if (newFragment == null || transitionLocked) {
      return;
    }

    FragmentManager fm = getSupportFragmentManager();

    BaseFragment visibleFragment = (BaseFragment) getVisibleFragment();
    if (visibleFragment != null) {
      // The replaced fragment becomes the new one's parent; NetworkErrorFragment uses it to go
      // back to a WebViewFragment.
      newFragment.setParentFragment(visibleFragment);
    }

    if (shouldClearBackStack(switchMode)) {
      // popBackStack only queues a pop, so the count stays the same during the loop and one pop is
      // queued per existing entry.
      for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
        fm.popBackStack();
      }
    }
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.setTransition(
            shouldAnimate(switchMode)
                    ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN
                    : FragmentTransaction.TRANSIT_NONE);
    newFragment.setNavigator(this);
    transaction.replace(fragmentContainerId, newFragment);
    if (shouldAddToBackStack(switchMode)) {
      transaction.addToBackStack(String.valueOf(System.currentTimeMillis()));
    }
    try {
      // Allowing state loss lets the replace go through after state is saved; any exception from
      // the commit closes the activity instead.
      transaction.commitAllowingStateLoss();
    } catch (Exception e) {
      e.printStackTrace();
      finish();
    }
  }

  @Override
  public void onNavigate() {
    finish();
    currentFragment = null;
  }

  @Override
  public void onBackPressed() {
    // With no fragment shown yet, back closes the activity.
    if (currentFragment != null && !currentFragment.isCancelable()) {
      // A fragment that reports not cancelable blocks back entirely, including the onDismissed
      // call below.
      return;
    }
    BaseFragment visibleFragment = (BaseFragment) getVisibleFragment();
    if (visibleFragment != null) {
      // Lets the visible fragment react before it is popped or the activity finishes;
      // NetworkErrorFragment reports a cancel here.
      visibleFragment.onDismissed();
    }
    FragmentManager fragmentManager = getSupportFragmentManager();
    if (fragmentManager.getBackStackEntryCount() > 0) {
      fragmentManager.popBackStack();
    } else {
      finish();
    }
  }

  /**
   * Bit 1 clears the back stack, bit 2 adds an entry, bit 4 animates; mode 5, for example, clears
   * and animates without adding an entry.
   */
  private boolean shouldClearBackStack(int mode) {
    return (mode & 1) > 0;
  }

  private boolean shouldAnimate(int mode) {
    return (mode & 4) > 0;
  }

  private boolean shouldAddToBackStack(int mode) {
    return (mode & 2) > 0;
  }
}
