/*
 * Base result of an SDK call: a code and a message, given directly or looked up from a string
 * resource, plus abstract accessors that subclasses fill in.
 */
package cn.m4399.common.model;

import cn.m4399.common.utils.ResourceUtils;

public abstract class SDKResult {

    protected int code;
    protected String message;

    public SDKResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getResultCode() {
        return code;
    }

    public String getResultMsg() {
        return message;
    }

    /**
     * The message is resolved at once through ResourceUtils, so ResourceUtils.init must already
     * have run.
     */
    public SDKResult(int code, int msgResId) {
        this.code = code;
        this.message = ResourceUtils.getStringById(msgResId);
    }

    public abstract boolean isSuccessful();

    public abstract String getAuthCode();
    public abstract String getUID();
    public abstract String getExtNick();

    public abstract String getRefreshToken();
}
