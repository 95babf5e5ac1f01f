package com.dalvivex.sdk.platform.config;

/** The game's side of the session as the pay flows read it: app id and role. */
public class GameConfig {

    private final int appId;
    private final String roleId;

    public GameConfig(int appId, String roleId) {
        this.appId = appId;
        this.roleId = roleId;
    }

    public int getAppId() {
        return appId;
    }

    public String getRoleId() {
        return roleId;
    }
}
