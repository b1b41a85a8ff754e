/*
 * Entry point, held as a lazily created singleton. init stores the config, sets up the shared
 * SdkContext and ResourceUtils, starts the first remote config load and records the validation
 * listener. login and register check their arguments, replace the shared listener and start a task
 * that opens the host activity. Results reach callers through the listener kept in SdkContext, so
 * each call's listener replaces the previous one. getConfig returns null until init has run, and
 * LoginConfig reads it, so init must come first.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.common.SdkLog;
import cn.m4399.common.model.LoginHistory;
import cn.m4399.common.model.SDKResult;
import cn.m4399.common.navigation.action.ActionParams;
import cn.m4399.common.utils.ResourceUtils;
import cn.m4399.operate.session.LoginConfig;
import cn.m4399.operate.session.SdkContext;
import cn.m4399.operate.task.LoginTask;
import cn.m4399.operate.task.RegisterTask;

/**
 * 接入第三方平台登录 SDK 的入口类
 */
public class OperateCenter {

    private static OperateCenter instance = null;
    private OperateConfig config;

    private OperateCenter() {}

    /**
     * 登陆状态返回的监听回调接口
     */
    public interface ValidateListener {
        void onValidateFinished(SDKResult session);
    }

    /**
     * 初始化 SDK
     * 
     * @param context
     *            上下文对象
     * @param config
     *            SDK 配置
     * @param listener
     *            验证返回状态的回调接口
     */
    public void init(Context context, OperateConfig config, ValidateListener listener) {
        initSdk(context, config);
        SdkContext.getInstance().setListener(listener);
    }

    /**
     * 初始化 SDK 的配置
     */
    private void initSdk(Context context, OperateConfig config) {
        this.config = config;
        // The application context is stored rather than the one passed in, so the singleton holds
        // the application-wide context.
        SdkContext.getInstance().init(context.getApplicationContext());
        ResourceUtils.init(context);
        startFirstAcquisition();
    }

    public static OperateCenter getInstance() {
        // Locking on the class makes the null check and the creation one step, so concurrent first
        // calls still get a single instance.
        synchronized (OperateCenter.class) {
            if (instance == null) {
                instance = new OperateCenter();
            }
        }
        return instance;
    }

    /**
     * 获取 SDK 版本号
     * 
     * @return SDK 版本号
     */
    public String getVersionCode() {
        return "1.4.2+42";
    }

    /**
     * 获取 SDK 配置
     * 
     * @return SDK 配置
     */
    public final OperateConfig getConfig() {
        return config;
    }

    /**
     * 调用SDK登录功能
     * 
     * @param activity
     *            上下文对象
     * @param listener
     *            登录监听
     */
    public void login(Activity activity, ValidateListener listener) {
        // Null arguments only log an error and return. No callback fires, because no listener is
        // available to call.
        if (activity == null || listener == null) {
            SdkLog.error("Invoked login function failure with a error parameter  !!!");
            SdkLog.error("login-Activity : " + activity + "  , login-listener : " + listener);
            return;
        }

        SdkContext.getInstance().setListener(listener); // 回调监听赋值

        // The empty anonymous ActionParams subclass carries no data. LoginTask's handler is a
        // LoginLauncher, which starts the host activity.
        new LoginTask(activity, new ActionParams<SDKResult>() {}).execute();
    }

    /**
     * 记录账号名称
     * 
     * @param accountName
     *            账号名称
     */
    public void recordAccountName(String accountName) {
        // model is created by SdkContext.init, which runs in init or in the first LoginTask.
        // Before either has run, model is null and this call throws a NullPointerException.
        LoginHistory model = SdkContext.getInstance().getModel();
        model.saveUsername(accountName);
    }

    /**
     * 调用SDK注册功能
     * 
     * @param activity
     *            上下文对象
     * @param listener
     *            注册监听
     */
    public void register(Activity activity, ValidateListener listener) {
        // Same guard as login. The second log line keeps the login wording.
        if (activity == null || listener == null) {
            SdkLog.error("Invoked register function failure with a error parameter  !!!");
            SdkLog.error("login-Activity : " + activity + "  , login-listener : " + listener);
            return;
        }

        SdkContext.getInstance().setListener(listener); // 回调监听赋值

        // RegisterTask does not initialise SdkContext itself, so register relies on init or an
        // earlier login having stored the application context.
        new RegisterTask(activity, new ActionParams<SDKResult>() {}).execute();
    }

    private void startFirstAcquisition() {
        // The callback turns the outcome into the session's resultReady flag: true when either
        // host returned config, and false only after both requests fail.
        SdkContext.getInstance().getSession().loadConfig(new LoginConfig.OnConfigListener() {
            @Override
            public void onFinished(boolean isOk) {
                SdkLog.verbose("config finished");
                if (isOk) {
                    SdkContext.getInstance().getSession().setResultReady(true);
                    SdkLog.verbose("First acquisition success");
                } else {
                    SdkContext.getInstance().getSession().setResultReady(false);
                    SdkLog.verbose("First acquisition failure");
                }
            }
        });
    }
}
