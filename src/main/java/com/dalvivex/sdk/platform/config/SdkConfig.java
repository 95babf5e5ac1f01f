package com.dalvivex.sdk.platform.config;

import com.dalvivex.sdk.platform.entity.AccountEntity;
import com.landaren.combo.MHYCombo;
import com.landaren.combo.config.ConfigCenter;
import com.landaren.combo.info.SDKInfo;
import com.landaren.combo.interf.IChannelModule;
import com.landaren.platform.account.oversea.sdk.domain.model.Account;
import com.torvinor.module.passport.platform.os.PassportPlatformOSModule;
import com.torvinor.module.platform.data.SDKData;

/**
 * The platform SDK's view of the session: the game's language, the signed-in account and the
 * game. Java getters, so Kotlin callers may read them as properties or call the getters.
 */
public final class SdkConfig {

    private static final SdkConfig INSTANCE = new SdkConfig();

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    /** The language that the game started the SDK with. */
    public String getLang() {
        return SDKInfo.getCallerInfo().getLanguage();
    }

    /**
     * The signed-in account, as the passport module holds it, with the login module's account
     * type; null when nobody is signed in.
     */
    public AccountEntity getCurrentAccountEntity() {
        Account account = PassportPlatformOSModule.INSTANCE.getCurrentAccount();
        if (account == null) {
            return null;
        }
        IChannelModule channel = MHYCombo.INSTANCE.accountModule();
        int type = 0;
        if (channel != null) {
            try {
                type = Integer.parseInt(channel.getAccountType());
            } catch (NumberFormatException e) {
                type = 0;
            }
        }
        return new AccountEntity(account.getAid(), account.getToken(), type);
    }

    /** The game: its key and app id in the current environment, and the role in play. */
    public GameConfig getGameConfig() {
        SDKData.GameData game = SDKData.getInstance().getGameData();
        return new GameConfig(ConfigCenter.currentConfig().getAppId(), game == null ? "" : game.roleId,
                game == null ? "" : game.region);
    }
}
