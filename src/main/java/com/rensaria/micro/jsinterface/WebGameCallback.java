/*
 * Receives each page command with its parsed key-value data from JsBridgeInterface.
 */
package com.rensaria.micro.jsinterface;

import java.util.Map;

/**
 * 网页发给容器的指令的回调，在 UI 线程执行。
 */
public interface WebGameCallback {
    void onWebActionResult(int jsAction, Map<String, Object> jsActionResData);
}
