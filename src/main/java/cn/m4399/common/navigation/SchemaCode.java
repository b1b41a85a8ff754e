package cn.m4399.common.navigation;

import java.io.Serializable;

/**
 * 页面动作的编码，随 Bundle 和 Intent 传递。
 */
public interface SchemaCode extends Serializable {
    /**
     * The int carried by an action that travels in a Bundle or Intent.
     */
    int getCode();
}
