package cn.m4399.operate;

import android.content.pm.ActivityInfo;

import java.util.Map;

/**
 * SDK 参数配置
 */
public class OperateConfig {
    private boolean fullScreen;
    private int orientation;

    private String clientId;
    private String gameId;
    private String redirectUrl;
    private String accessToken;
    private String uid;

    private Map<String, String> extra;

    private OperateConfig(int orientation, String clientId, String redirectUrl, String gameId,
            boolean fullScreen, Map<String, String> extra) {
        this.orientation = orientation;
        this.clientId = clientId;
        this.redirectUrl = redirectUrl;
        this.gameId = gameId;
        this.fullScreen = fullScreen;
        this.extra = extra;
    }

    /**
     * Gets the client id.
     */
    public String getClientID() {
        return clientId;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    /**
     * Gets the game id.
     */
    public String getGameID() {
        return gameId;
    }

    /**
     * Gets the requested screen orientation.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * 获取重定向Url
     */
    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * @return true if you need the fullscreen mode.
     */
    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * SDK 配置信息的构造类，必须通过Builder的形式来设置
     */
    public static class Builder {

        private boolean fullScreen = true;
        /**
         * Stays SCREEN_ORIENTATION_UNSPECIFIED unless setOrientation receives one of the four
         * accepted values.
         */
        private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        private OperateConfig config;

        private String clientId;
        private String redirectUrl;
        private String gameId;
        private Map<String, String> extra;

        /**
         * Creates the configuration that binds to gameID and clientId.
         * 
         * @see Builder
         */
        public OperateConfig build() {
            // A null gameId falls back to clientId, so setting only the client id, for example
            // "abc", gives both IDs "abc".
            gameId = gameId == null ? clientId : gameId;
            // A new config is created on every build, and access token and uid start as null until
            // they are set.
            config = new OperateConfig(orientation, clientId, redirectUrl, gameId, fullScreen,
                    extra);
            return config;
        }

        /**
         * Sets your game client id.
         * 
         * @param clientId
         *            client id
         */
        public Builder setClientID(String clientId) {
            this.clientId = clientId;
            return this;
        }

        /**
         * The map is stored by reference, so later changes by the caller appear in the config, and
         * a null map is allowed.
         */
        public Builder setExtra(Map<String, String> extra) {
            this.extra = extra;

            return this;
        }

        public Builder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        /**
         * Sets your game id. The game id would be consisted with the clientId if it was null.
         * 
         * @param gameId
         *            game Id
         */
        public Builder setGameID(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            // Only the landscape, portrait and sensor landscape or portrait constants are
            // accepted, and any other value is silently ignored while keeping the earlier one.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                this.orientation = orientation;
            return this;
        }

        /**
         * 设置重定向地址
         */
        public Builder setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
            return this;
        }
    }

    /**
     * These fields are mutable after build, unlike the values set through the Builder.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
