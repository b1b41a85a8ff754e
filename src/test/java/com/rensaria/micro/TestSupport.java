package com.rensaria.micro;

import com.rensaria.micro.service.LoginManager;

import java.lang.reflect.Field;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.session.SdkContext;

/** Robolectric keeps static fields between tests: each test starts with a fresh SDK and no user. */
public class TestSupport {
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {OperateCenter.class, SdkContext.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        LoginManager.getInstance().setUserInfo(null);
    }
}
