/*
 * A login action that sets a LoginLauncher as its handler. The public constructor initialises
 * SdkContext with the application context when none is stored yet, so login can run even if
 * OperateCenter.init stored no context.
 */
package cn.m4399.operate.task;

import android.content.Context;

import cn.m4399.common.model.SDKResult;
import cn.m4399.common.navigation.action.Action;
import cn.m4399.common.navigation.action.ActionParams;
import cn.m4399.operate.session.SdkContext;

/**
 * 登录任务
 */
public class LoginTask extends Action<SDKResult> {

    @Override
    public void execute() {
        super.execute();
    }

    private LoginTask(ActionParams<SDKResult> params) {
        super(params);
        this.handler = new LoginLauncher();
    }

    public LoginTask(Context context, ActionParams<SDKResult> params) {
        this(params);
        SdkContext sdkContext = SdkContext.getInstance();
        // Runs only when no context is stored, so history and reporter from an earlier init are
        // not replaced.
        if (sdkContext.getAppContext() == null) {
            sdkContext.init(context.getApplicationContext());
        }
    }
}
