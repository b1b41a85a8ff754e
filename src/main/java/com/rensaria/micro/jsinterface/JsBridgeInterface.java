/*
 * Receives numbered commands from page script and forwards them to a WebGameCallback on the main
 * thread. The optional JSON string is flattened into a map of its top-level keys. A null, empty or
 * malformed string is only logged and still delivers the command, with an empty map; the tests
 * show command 3 reloading the game even with non-JSON data.
 */
package com.rensaria.micro.jsinterface;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.rensaria.micro.helper.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 网页通过 window.H5GameContainer.onWebAction(action, json) 向容器发指令：
 * 1 显示闪屏，2 隐藏闪屏，3 重新加载游戏。
 */
public class JsBridgeInterface {
    private final WebGameCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsBridgeInterface(WebGameCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void onWebAction(final int jsAction, String jsonData) {
        // Declared final so the posted runnable can capture it; it is fully built before posting.
        final Map<String, Object> data = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject json = new JSONObject(jsonData);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values keep their org.json types, so nested objects and arrays arrive as
                    // JSONObject and JSONArray, not as maps or lists.
                    data.put(key, json.get(key));
                }
            } catch (JSONException e) {
                LogUtil.info("onWebAction bad data: " + jsonData);
            }
        }
        // JS 接口在 WebView 的线程调用，界面操作回到主线程
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onWebActionResult(jsAction, data);
            }
        });
    }
}
