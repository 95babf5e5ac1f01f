package com.dalvivex.sdk.platform.entity;

/** A signed-in account as the platform takes it: its id, its game token and its account type. */
public class AccountEntity {

    private final String uid;
    private final String token;
    private final int type;

    public AccountEntity(String uid, String token) {
        this(uid, token, 0);
    }

    public AccountEntity(String uid, String token, int type) {
        this.uid = uid;
        this.token = token;
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }
}
