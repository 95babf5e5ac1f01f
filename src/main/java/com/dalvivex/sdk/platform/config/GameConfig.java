package com.dalvivex.sdk.platform.config;

import com.landaren.combo.config.ConfigCenter;

/** The game's side of the session: its key, its app id and the role in play. */
public class GameConfig {

    private final int appId;
    private final String roleId;

    public GameConfig(int appId, String roleId) {
        this.appId = appId;
        this.roleId = roleId;
    }

    /** The game's key on the account pages: its game biz. */
    public String getGameKey() {
        return ConfigCenter.currentConfig().getGameBiz();
    }

    public int getAppId() {
        return appId;
    }

    public String getRoleId() {
        return roleId;
    }

    /** The game's region: null, the game names none to the platform SDK. */
    public String getRegion() {
        return null;
    }
}
