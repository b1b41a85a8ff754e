/*
 * A register action that sets a RegisterLauncher as its handler. Unlike LoginTask, its public
 * constructor does not initialise SdkContext, so the application context must already be stored.
 */
package cn.m4399.operate.task;

import android.content.Context;

import cn.m4399.common.model.SDKResult;
import cn.m4399.common.navigation.action.Action;
import cn.m4399.common.navigation.action.ActionParams;

/**
 * 注册任务
 */
public class RegisterTask extends Action<SDKResult> {

    private RegisterTask(ActionParams<SDKResult> params) {
        super(params);
        this.handler = new RegisterLauncher();
    }

    public RegisterTask(Context context, ActionParams<SDKResult> params) {
        this(params);
    }
}
