package com.dalvivex.sdk.platform.config;

import com.dalvivex.sdk.platform.entity.AccountEntity;
import com.landaren.combo.config.ConfigCenter;
import com.landaren.combo.interf.IChannelModule;
import com.torvinor.module.platform.data.SDKData;

/**
 * The session as the platform code reads it, built from the SDK's own records each time: the
 * signed-in account (SDKData user data and the login module) and the game (config center and
 * SDKData game data).
 */
public class SdkConfig {

    private static final SdkConfig INSTANCE = new SdkConfig();

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    public GameConfig getGameConfig() {
        SDKData.GameData game = SDKData.getInstance().getGameData();
        return new GameConfig(ConfigCenter.currentConfig().getAppId(), game == null ? "" : game.roleId);
    }

    /** An account without uid or token when nobody is signed in. */
    public AccountEntity getCurrentAccountEntity() {
        SDKData.UserData user = SDKData.getInstance().getUserData();
        IChannelModule channel = com.landaren.combo.MHYCombo.INSTANCE.accountModule();
        int type = 0;
        if (channel != null) {
            try {
                type = Integer.parseInt(channel.getAccountType());
            } catch (NumberFormatException ignored) {
                type = 0;
            }
        }
        return new AccountEntity(user == null ? null : user.openId, user == null ? null : user.token, type);
    }
}
