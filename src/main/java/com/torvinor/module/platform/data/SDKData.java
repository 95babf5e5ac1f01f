package com.torvinor.module.platform.data;

/**
 * What the SDK knows of the session: the signed-in user (null when nobody is signed in) and the
 * game's role. Java getters, so Kotlin callers may read them as properties or call them.
 */
public final class SDKData {

    private static final SDKData INSTANCE = new SDKData();

    private volatile UserData userData;
    private final GameData gameData = new GameData();

    private SDKData() {
    }

    public static SDKData getInstance() {
        return INSTANCE;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public GameData getGameData() {
        return gameData;
    }

    public static class UserData {
        public String openId;
        public String comboId;
        public String token;
        public Boolean heartBeat;
        public boolean guest;
        public boolean isNewAccount;
        public int accountType;
        public String channelToken;
        public String data;
    }

    public static class GameData {
        public String roleId = "";
        public String region = "";
        public String roleLevel;
    }
}
