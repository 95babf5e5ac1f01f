package com.dalvivex.sdk.platform.config;

import com.dalvivex.sdk.platform.entity.AccountEntity;
import com.landaren.combo.config.ConfigCenter;
import com.landaren.combo.info.SDKInfo;
import com.landaren.platform.account.oversea.sdk.domain.model.Account;
import com.torvinor.module.passport.platform.os.PassportPlatformOSModule;

/**
 * The platform SDK's view of the session: the game's language, the signed-in account and the
 * game. Java getters, so Kotlin callers may read them as properties or call the getters.
 */
public final class SdkConfig {

    private static final SdkConfig INSTANCE = new SdkConfig();

    private final GameConfig gameConfig = new GameConfig();

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    /** The language that the game started the SDK with. */
    public String getLang() {
        return SDKInfo.getCallerInfo().getLanguage();
    }

    /** The signed-in account, as the passport module holds it; null when nobody is signed in. */
    public AccountEntity getCurrentAccountEntity() {
        Account account = PassportPlatformOSModule.INSTANCE.getCurrentAccount();
        return account == null ? null : new AccountEntity(account.getAid(), account.getToken());
    }

    public GameConfig getGameConfig() {
        return gameConfig;
    }

    public static final class GameConfig {
        /** The game's key on the account pages: its game biz. */
        public String getGameKey() {
            return ConfigCenter.currentConfig().getGameBiz();
        }
    }
}
