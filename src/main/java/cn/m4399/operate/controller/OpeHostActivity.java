/*
 * Maps schema codes to fragments: 4 shows the network-error page, while 1 (login) and 3 (register)
 * go to RequestConfigFragment when the session's web-login flag is off, and otherwise straight to
 * the login-app OAuth fragment if that app is available, else to the matching web fragment. It
 * also applies the dialog or full-screen theme, resizes for the soft keyboard and, on newer
 * platforms, sets a hidden-API warning flag by reflection.
 */
package cn.m4399.operate.controller;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import cn.m4399.common.controller.fragment.BaseFragment;
import cn.m4399.common.navigation.SchemaCode;
import cn.m4399.common.utils.LoginAppChecker;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.controller.fragment.GboxOauthFragment;
import cn.m4399.operate.controller.fragment.NetworkErrorFragment;
import cn.m4399.operate.controller.fragment.RequestConfigFragment;
import cn.m4399.operate.controller.fragment.WebOauthFragment;
import cn.m4399.operate.controller.fragment.WebRegisterFragment;
import cn.m4399.operate.session.LoginConfig;
import cn.m4399.operate.session.SdkContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OpeHostActivity extends BaseActivity {
  @SuppressWarnings("all")
  private void disableHiddenApiWarning() {
    try {
      final Class<?> packageClass = Class.forName("android.content.pm.PackageParser$Package");
      if (packageClass != null) {
        packageClass.getDeclaredConstructor(String.class).setAccessible(true);
      }
      final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
      if (activityThreadClass != null) {
        final Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
        if (currentActivityThreadMethod != null) {
          currentActivityThreadMethod.setAccessible(true);
          final Object activityObject = currentActivityThreadMethod.invoke(null);
          // Sets ActivityThread's mHiddenApiWarningShown to true on the current thread object; any
          // reflection failure is printed and ignored.
          final Field hiddenApiWarningShownField = activityThreadClass.getDeclaredField("mHiddenApiWarningShown");
          hiddenApiWarningShownField.setAccessible(true);
          hiddenApiWarningShownField.setBoolean(activityObject, true);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected BaseFragment createFragment(SchemaCode schema) {
    // The session is read before the switch, so it must exist even for the network-error code.
    LoginConfig session = SdkContext.getInstance().getSession();
    boolean isWebLoginEnabled = session.isWebLoginEnabled();

    switch (schema.getCode()) {
      case 4:
        return new NetworkErrorFragment();
      case 3:
        if (!isWebLoginEnabled) {
          return new RequestConfigFragment();
        }
        return LoginAppChecker.isLoginAppAvailable() ? new GboxOauthFragment() : new WebRegisterFragment();
      case 1:
        if (!isWebLoginEnabled) {
          return new RequestConfigFragment();
        }
        return LoginAppChecker.isLoginAppAvailable() ? new GboxOauthFragment() : new WebOauthFragment();
    }
    // Any code other than 1, 3 or 4 throws here.
    throw new IllegalArgumentException("Unexpected schema value: " + schema.getCode());
  }

  @Override
  protected void setupContentView() {
    // BaseActivity calls this only after confirming the config exists; the theme must be set
    // before setContentView to take effect.
    if (!OperateCenter.getInstance().getConfig().isFullScreen()) {
      setTheme(ResourceUtils.getStyleId("m4399DialogStyle"));
    }

    setContentView(ResourceUtils.getLayoutId("m4399loginsdk_activity_base"));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate, which already builds the layout and shows the first fragment.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    super.onCreate(savedInstanceState);
    // Runs after super, so it also runs when BaseActivity has just finished the activity for lack
    // of config; only on API levels above O_MR1.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
      disableHiddenApiWarning();
    }
  }

  @Override
  protected void onResume() {
    // Restores window visibility that GboxOauthFragment turns off in its onPause and before
    // reporting a successful result.
    setVisible(true);
    super.onResume();
  }
}
