/*
 * Process-wide singleton holding the state that the SDK's parts share: the application context,
 * login history, device reporter, current validation listener and login config. Each call to init
 * replaces the context, history and reporter. The login config is created on the first getSession
 * and then kept. The other getters return null until init or setListener has run.
 */
package cn.m4399.operate.session;

import android.content.Context;

import cn.m4399.common.DeviceReporter;
import cn.m4399.common.SdkLog;
import cn.m4399.common.model.LoginHistory;
import cn.m4399.operate.OperateCenter;

/**
 * SDK 上下文，保存各个模块间需要共享的数据
 */
public class SdkContext {
    private static SdkContext instance = null;

    private OperateCenter.ValidateListener listener;
    private LoginConfig session;
    private LoginHistory model;
    private DeviceReporter commonHelper;

    private Context appContext;

    /**
     * The class-level lock keeps lazy creation to one instance when first calls happen
     * concurrently.
     */
    public static SdkContext getInstance() {
        synchronized (SdkContext.class) {
            if (instance == null) {
                instance = new SdkContext();
            }
        }
        return instance;
    }

    /**
     * Callers pass the application context. LoginTask checks getAppContext for null to decide
     * whether this still needs to run.
     */
    public void init(Context context) {
        appContext = context;
        model = new LoginHistory();
        commonHelper = new DeviceReporter();
        SdkLog.verbose("SampleLoginSDK Version Code : 1.4.2+42");
    }

    public DeviceReporter getCommonHelper() {
        return commonHelper;
    }

    /**
     * @return 登录配置，首次调用时创建
     */
    public LoginConfig getSession() {
        if (session == null) {
            session = new LoginConfig();
        }
        return session;
    }

    /**
     * @return 登录历史记录的管理者
     */
    public LoginHistory getModel() {
        return model;
    }

    /**
     * @return 登录验证完成的回调
     */
    public OperateCenter.ValidateListener getListener() {
        return listener;
    }

    /**
     * @return Android 的 {@link Context}
     */
    public Context getAppContext() {
        return appContext;
    }

    /**
     * 更新回调的监听
     * 
     * @param listener
     *            回调监听器
     */
    public void setListener(OperateCenter.ValidateListener listener) {
        this.listener = listener;
    }
}
