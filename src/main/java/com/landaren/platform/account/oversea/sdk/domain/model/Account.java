package com.landaren.platform.account.oversea.sdk.domain.model;

/**
 * The signed-in account of the oversea account SDK: its ids and the game token that the account
 * server accepts for it. Java-style getters, so callers may read {@code account.getMid()} or
 * {@code account.mid} alike.
 */
public class Account {

    private final String aid;
    private final String mid;
    private final String token;
    private final String name;
    private final CookieToken cToken;

    public Account(String aid, String mid, String token, String name) {
        this(aid, mid, token, name, null);
    }

    /** With the cookie token that a token exchange gave for this account. */
    public Account(String aid, String mid, String token, String name, CookieToken cToken) {
        this.cToken = cToken;
        this.aid = aid;
        this.mid = mid == null ? "" : mid;
        this.token = token;
        this.name = name;
    }

    public String getAid() {
        return aid;
    }

    public String getMid() {
        return mid;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    /** The cookie token of a token exchange; null when none was asked for. */
    public CookieToken getCToken() {
        return cToken;
    }

    /** An account is usable when it has an id (mid or aid) and a token. */
    public boolean isValid() {
        boolean hasId = !mid.trim().isEmpty() || (aid != null && !aid.trim().isEmpty());
        return hasId && token != null && !token.trim().isEmpty();
    }
}
