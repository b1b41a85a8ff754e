package cn.m4399.common.navigation;

import cn.m4399.common.controller.fragment.BaseFragment;

/**
 * 页面之间的导航者，由承载 Activity 实现。
 */
public interface FragmentNavigator {
    /**
     * @param switchMode 位组合：1 清空回退栈，2 加入回退栈，4 使用动画
     */
    void showFragment(BaseFragment fragment, int switchMode);

    /**
     * 结束整个导航流程。
     */
    void onNavigate();

    /**
     * Called by the back button of WebViewFragment's navigation bar.
     */
    void onBackPressed();
}
