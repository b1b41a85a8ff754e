/*
 * Eager process-wide singleton holding the last successful login result. It is null until a login
 * succeeds, and a later failed login does not clear it.
 */
package com.rensaria.micro.service;

import cn.m4399.common.model.SDKResult;

/**
 * 保存本进程最近一次登录成功的用户。
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private SDKResult userInfo;

    public static LoginManager getInstance() {
        return instance;
    }

    public SDKResult getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(SDKResult userInfo) {
        this.userInfo = userInfo;
    }
}
