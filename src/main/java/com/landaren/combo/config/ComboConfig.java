package com.landaren.combo.config;

import java.util.Map;

/**
 * The settings of one environment for one game: the ids and flags of the settings file's
 * environment and the URL table, each URL relative to the host. Java getters, so Kotlin callers
 * may read isOversea / gameBiz as properties or call the getters.
 */
public final class ComboConfig {

    private final int env;
    private final boolean oversea;
    private final int appId;
    private final String gameBiz;
    private final String passportAppId;
    private final String host;
    private final Map<String, String> urls;

    public ComboConfig(int env, boolean oversea, int appId, String gameBiz, String passportAppId,
                       String host, Map<String, String> urls) {
        this.env = env;
        this.oversea = oversea;
        this.appId = appId;
        this.gameBiz = gameBiz;
        this.passportAppId = passportAppId;
        this.host = host;
        this.urls = urls;
    }

    public int getEnv() {
        return env;
    }

    public boolean isOversea() {
        return oversea;
    }

    public int getAppId() {
        return appId;
    }

    public String getGameBiz() {
        return gameBiz;
    }

    public String getPassportAppId() {
        return passportAppId;
    }

    /** The URL of the table entry [id]; an id the table lacks is an error. */
    public String url(String id) {
        String url = optUrl(id);
        if (url == null) {
            throw new IllegalArgumentException("no URL \"" + id + "\" in the settings");
        }
        return url;
    }

    /** The URL of the table entry [id], or null when the table lacks it. */
    public String optUrl(String id) {
        String path = urls.get(id);
        if (path == null) {
            return null;
        }
        return host + path;
    }
}
