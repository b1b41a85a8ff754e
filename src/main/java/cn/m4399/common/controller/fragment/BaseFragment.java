/*
 * Base page for the SDK's fragment navigation. The hosting navigator and the previous page come in
 * through setters, and onCreate runs the subclass's initData before any view exists, so initData
 * may read arguments but must not touch views. Subclasses may override isCancelable, which returns
 * true by default, and onDismissed, which does nothing by default.
 */
package cn.m4399.common.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.m4399.common.navigation.FragmentNavigator;

/**
 * SDK 所有页面的基类：持有导航者、上一个页面和参数，在创建视图之前调用 initData。
 */
public abstract class BaseFragment extends Fragment {
  protected int schema;
  protected View rootView;
  protected FragmentNavigator navigator;
  protected Fragment parentFragment;
  protected Bundle arguments;

  public void setNavigator(FragmentNavigator navigator) {
    this.navigator = navigator;
  }

  public void setParentFragment(Fragment parentFragment) {
    this.parentFragment = parentFragment;
  }

  /**
   * 读取参数，在 onCreateView 之前执行。
   */
  protected abstract void initData();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate, so getArguments is already usable here; subclasses fill arguments
    // and schema in this step.
    initData();
  }

  /**
   * @return 返回键是否可以关闭此页面
   */
  public boolean isCancelable() {
    return true;
  }

  /**
   * 页面被返回键关闭时调用。
   */
  public void onDismissed() {
  }
}
