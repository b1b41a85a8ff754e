/*
 * Keeps a comma-separated list of previously used usernames in the app's private shared
 * preferences, newest first, and returns it as one string.
 */
package cn.m4399.common.model;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.session.SdkContext;

/**
 * Description: 用户登录历史信息记录。
 */

public class LoginHistory {
    public void saveUsername(String curUserName) {
        SharedPreferences sharedPreferences = SdkContext.getInstance().getAppContext()
                .getSharedPreferences("m4399LoginSDK", Context.MODE_PRIVATE);
        String hisUserNames = "";
        if (sharedPreferences.contains("local_username_history")) {
            hisUserNames = sharedPreferences.getString("local_username_history", "");
            String[] names = hisUserNames.split(",");
            for (String name : names) {
                // An exact match on any stored name returns early, so a known name is neither
                // added twice nor moved to the front.
                if (name.equals(curUserName)) {
                    return;
                }
            }
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The new name is prepended, so the first save gives "alice," with a trailing comma, and a
        // later "bob" gives "bob,alice,".
        hisUserNames = curUserName + "," + hisUserNames;
        editor.putString("local_username_history", hisUserNames);
        editor.apply();
    }

    public String getUsernameHistory() {
        SharedPreferences sp = SdkContext.getInstance().getAppContext()
                .getSharedPreferences("m4399LoginSDK", Context.MODE_PRIVATE);
        if (sp.contains("local_username_history")) {
            return sp.getString("local_username_history", "");
        }
        // Null rather than an empty string means nothing was ever saved.
        return null;
    }
}
