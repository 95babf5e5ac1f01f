package com.dalvivex.sdk.platform.config;

import com.landaren.combo.config.ConfigCenter;

/** The game's side of the session: its key, its app id, the role in play and its region. */
public class GameConfig {

    private final int appId;
    private final String roleId;
    private final String region;

    public GameConfig(int appId, String roleId, String region) {
        this.appId = appId;
        this.roleId = roleId;
        this.region = region;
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

    public String getRegion() {
        return region;
    }
}
