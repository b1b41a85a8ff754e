/*
 * Thin wrapper over a main-looper Handler: delayed runnables run on the UI thread, and a null
 * token removes every pending callback and message.
 */
package com.rensaria.micro.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程执行延时任务，页面销毁时用 removeCallbacksAndMessages(null) 全部取消。
 */
public class WeakHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacksAndMessages(Object token) {
        handler.removeCallbacksAndMessages(token);
    }
}
