/*
 * Two network helpers: a connectivity check through the SDK's application context, and extraction
 * of one parameter's value from a URL.
 */
package cn.m4399.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.m4399.operate.session.SdkContext;

public class NetUtils {
    public static boolean isNetworkConnected() {
        // A missing service and a SecurityException (for example, when the network-state
        // permission is absent) both give false. A network that is still connecting counts as
        // connected.
        ConnectivityManager connectivity = (ConnectivityManager) SdkContext.getInstance()
                .getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            try {
                NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnectedOrConnecting();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static String getUrlParam(String url, String name) {
        String decodedPath = null;
        try {
            // The whole URL is decoded before matching, so the returned value is already decoded.
            // For example, a=x%26y becomes a=x&y, which yields "x".
            decodedPath = URLDecoder.decode(url, "UTF-8");

            // name is used as a regex and must start the parameter: "id" does not match inside
            // "uid=5". The first occurrence wins.
            Pattern p = Pattern.compile("(^|[?&#])" + name + "=([^&]*)(&|$)");
            Matcher m = p.matcher(decodedPath);
            if (m.find()) {
                // Group 2 is the value. An empty value, as in "?a=&b=1", returns "" rather than
                // null.
                return m.group(2);
            } else {
                return null;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
