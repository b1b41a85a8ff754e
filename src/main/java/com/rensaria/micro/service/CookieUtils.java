/*
 * Writes the user's uid, nickname and token as three separate cookies for the game URL, then
 * flushes them so they persist. A null result writes nothing.
 */
package com.rensaria.micro.service;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import com.rensaria.micro.R;

import cn.m4399.common.model.SDKResult;

/**
 * 把登录用户写成游戏网址所在站点的 cookie：uid、nickname、token。
 */
public class CookieUtils {

    public static void setUserCookie(Context context, SDKResult user) {
        if (user == null) {
            return;
        }
        String gameUrl = context.getString(R.string.game_url);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(gameUrl, "uid=" + user.getUID());
        // The nickname is URI-encoded so characters such as spaces or semicolons cannot break the
        // cookie; a plain ASCII name passes through unchanged.
        cookieManager.setCookie(gameUrl, "nickname=" + Uri.encode(user.getExtNick()));
        cookieManager.setCookie(gameUrl, "token=" + user.getRefreshToken());
        cookieManager.flush();
    }
}
