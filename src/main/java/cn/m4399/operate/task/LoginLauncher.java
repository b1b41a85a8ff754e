/*
 * Handles a login action by starting the host activity from the stored application context, with a
 * Schema built from 1 placed under the "schema" extra. The context is not an Activity, so
 * FLAG_ACTIVITY_NEW_TASK is needed for startActivity to succeed. SdkContext must hold an
 * application context before handle is called.
 */
package cn.m4399.operate.task;

import android.content.Intent;
import android.os.Bundle;

import cn.m4399.common.model.SDKResult;
import cn.m4399.common.navigation.action.Action;
import cn.m4399.common.navigation.action.ActionHandler;
import cn.m4399.common.navigation.action.ActionParams;
import cn.m4399.operate.controller.OpeHostActivity;
import cn.m4399.operate.controller.Schema;
import cn.m4399.operate.session.SdkContext;

/**
 * 登录的启动者
 */
public class LoginLauncher implements ActionHandler<SDKResult> {
    @Override
    public void handle(Action<SDKResult> action, ActionParams<SDKResult> params) {
        startHostActivity();
    }

    private void startHostActivity() {
        Intent intent = new Intent(SdkContext.getInstance().getAppContext(), OpeHostActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        Schema schema = new Schema(1);
        bundle.putSerializable("schema", schema);
        intent.putExtras(bundle);
        SdkContext.getInstance().getAppContext().startActivity(intent);
    }
}
