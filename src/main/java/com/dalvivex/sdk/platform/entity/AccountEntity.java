package com.dalvivex.sdk.platform.entity;

/** The signed-in account as the pay flows read it: uid, game token and account type. */
public class AccountEntity {

    private final String uid;
    private final String token;
    private final int type;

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
