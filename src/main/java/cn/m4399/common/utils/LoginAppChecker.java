/*
 * Reports whether the login app can be used: an installed activity must answer the OAUTH intent
 * action, and the current session must allow it.
 */
package cn.m4399.common.utils;

import android.content.ComponentName;
import android.content.Intent;

import cn.m4399.operate.session.SdkContext;

/**
 * Description: 辅助类 - 检测登录插件是否存在。
 */
public class LoginAppChecker {
    /**
     * 检测是否可以跳转到处理 OAUTH 动作的 Activity。
     * <p>
     * 通过使用 {@link Intent#resolveActivity(android.content.pm.PackageManager)} 来确定一个
     * 组件是否存在。
     *
     * @return true，能够跳转。false，无法跳转。
     */
    private static boolean isOauthIntentResolvable() {
        // This is an implicit intent carrying only an action, and resolveActivity returns null
        // when no installed activity handles it.
        Intent intent = new Intent("com.m4399.gamecenter.action.OAUTH");

        ComponentName components = intent.resolveActivity(
                SdkContext.getInstance().getAppContext().getPackageManager());
        return components != null;
    }

    /**
     * 检测登录器是否可用：存在匹配的组件，且当前会话允许使用登录器。
     *
     * @return 是否可以使用登录器。
     */
    public static boolean isLoginAppAvailable() {
        // The intent check runs first, so the session is not consulted when nothing resolves.
        return isOauthIntentResolvable()
                && SdkContext.getInstance().getSession().isLoginAppEnabled();
    }
}
