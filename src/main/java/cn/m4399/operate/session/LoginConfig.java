/*
 * Holds login settings fetched from a remote config endpoint, plus flags derived from them and
 * from the entry_control extra in the caller's config. loadConfig tries an alternate host first
 * and falls back to the main host only when that request fails. Either success parses the status
 * and login URL and records which host answered, which getBaseUrl then reads. The listener hears
 * false only after both hosts fail. Both flag methods read OperateCenter's config, so
 * OperateCenter.init must have run.
 */
package cn.m4399.operate.session;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.common.utils.HttpRequest;
import cn.m4399.operate.OperateCenter;

/**
 * 登录相关数据处理
 */
public class LoginConfig {
    /**
     * Reassigned when the fallback request is created, so getRequester returns whichever request
     * was created last.
     */
    private HttpRequest requester;
    private String loginUrl;
    /**
     * Stays null until a response carries a non-empty status; an empty status keeps the previous
     * value.
     */
    private String status;
    private boolean resultReady = false;

    private boolean useMainHost = false;

    private void requestFromMainHost(final OnConfigListener listener) {
        requester = new HttpRequest("https://login.example/resource/game_center2.htm",
                new HttpRequest.HttpCallback() {
                    @Override
                    public void onFailure() {
                        listener.onFinished(false);
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        useMainHost = false;
                        parseConfig(json);
                        listener.onFinished(true);
                    }
                });
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    /**
     * Returns a template with four %s slots (client id, redirect URI, response type, auth action)
     * for String.format. parseConfig calls this after setting useMainHost, so the template embeds
     * the host that answered.
     */
    public String buildAuthorizeUrl() {
        return getBaseUrl()
                + "/oauth2/authorize.do?client_id=%s&redirect_uri=%s&response_type=%s&auth_action=%s&show_topbar=false";
    }

    public boolean isResultReady() {
        return resultReady;
    }

    /**
     * @return 服务端状态为 up 且 entry_control 未配置为 web 时返回 true
     */
    public boolean isWebLoginEnabled() {

        // Throws a NullPointerException if OperateCenter has no config yet, because getConfig
        // returns null before init.
        Map<String, String> extra = OperateCenter.getInstance().getConfig().getExtra();
        boolean nativeEntranceDisabled = extra != null
                && "web".equalsIgnoreCase(extra.get("entry_control"));

        // Example: status "up" with no extras gives true. Status "up" with entry_control "WEB"
        // gives false, since the comparison ignores case. A null status gives false.
        return "up".equals(status) && !nativeEntranceDisabled;
    }

    /**
     * @return entry_control 未配置为 web 时允许使用游戏盒登录
     */
    public boolean isLoginAppEnabled() {
        Map<String, String> extra = OperateCenter.getInstance().getConfig().getExtra();
        // A null extras map counts as allowed.
        return extra == null || !"web".equalsIgnoreCase(extra.get("entry_control"));
    }

    public HttpRequest getRequester() {
        return requester;
    }

    public void loadConfig(final OnConfigListener listener) {
        requester = new HttpRequest(
                "https://login-alt.example/resource/game_center2.htm",
                new HttpRequest.HttpCallback() {
                    @Override
                    public void onFailure() {
                        requestFromMainHost(listener);
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        useMainHost = true;
                        parseConfig(json);
                        listener.onFinished(true);
                    }
                });
    }

    private void parseConfig(JSONObject json) {
        String status = json.optString("status", "");
        String loginUrl = json.optString("login_and_register_url", "");
        // optString returns its "" default for a missing key, so a missing key and an empty value
        // are treated the same.
        if (!status.isEmpty()) {
            this.status = status;
        }
        if (!loginUrl.isEmpty()) {
            this.loginUrl = loginUrl;
        } else {
            this.loginUrl = buildAuthorizeUrl();
        }
    }

    public void setResultReady(boolean resultReady) {
        this.resultReady = resultReady;
    }

    public String getBaseUrl() {
        return useMainHost ? "https://login.example" : "https://extlogin.example:8443";
    }

    public interface OnConfigListener {
        void onFinished(boolean result);
    }
}
