/*
 * Holds the outcome of a login or registration, built from a code and a message and then filled
 * from a redirect URL or from intent extras. The parse methods overwrite uid, refresh token and
 * nickname. They report success only when both the refresh token and the uid are non-empty.
 * isSuccessful treats codes 0, 1 and 2 as success and any other code as failure.
 */
package cn.m4399.operate.session;

import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.common.model.SDKResult;
import cn.m4399.common.utils.NetUtils;
import cn.m4399.common.utils.ResourceUtils;

/**
 * 进行登录、注册等操作的返回结果
 */
public class LoginResult extends SDKResult {
    /**
     * These start as empty strings, so the getters and toString have a value before any parse
     * runs.
     */
    private String uid = "";
    private String authCode = "";
    private String refreshToken = "";
    private String extNick = "";

    public LoginResult(int code, String message) {
        super(code, message);
    }

    public LoginResult(int code, int messageId) {
        // Resolves the message from a string resource id through ResourceUtils, which must already
        // be initialised.
        super(code, ResourceUtils.getStringById(messageId));
    }

    public boolean parseAuthCode(String url) {
        authCode = NetUtils.getUrlParam(url, "code");
        return "".equals(authCode);
    }

    public boolean parseRedirectUrl(String url) {
        // Only URLs that start with "http" are read. Otherwise the fields keep their earlier
        // values, and the return value is computed from those.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            refreshToken = NetUtils.getUrlParam(url, "refresh_token");
            uid = NetUtils.getUrlParam(url, "uid");
            extNick = NetUtils.getUrlParam(url, "ext_nick");
        }
        return !TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(uid);
    }

    @Override
    public String getAuthCode() {
        return authCode;
    }

    @Override
    public String getExtNick() {
        // Turns both an empty value and the literal text "null" into "" and stores that back in
        // the field.
        if (TextUtils.isEmpty(extNick) || "null".equals(extNick)) {
            extNick = "";
        }
        return extNick;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public boolean isSuccessful() {
        boolean bRet = false;

        switch (code) {
        case 0:
        case 2:
        case 1:
            bRet = true;
            break;
        default:
            break;
        }
        return bRet;
    }

    @Override
    public String toString() {
        return "LoginResult [mAuthCode:" + authCode + "] , [mUID:" + uid + "] , [mRefreshToken:"
                + refreshToken + "] , [mExtNick:" + getExtNick() + "] , [mCode:" + code
                + "] , [mMessage:" + message + "]";
    }

    public boolean parseIntent(Intent intent) {
        // Extras are read only when uid is present. The refresh token can still come back null,
        // and then the method returns false.
        if (intent != null && intent.getStringExtra("uid") != null) {
            refreshToken = intent.getStringExtra("refresh_token");
            uid = intent.getStringExtra("uid");
            extNick = intent.getStringExtra("ext_nick");
        }
        return !TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(uid);
    }
}
