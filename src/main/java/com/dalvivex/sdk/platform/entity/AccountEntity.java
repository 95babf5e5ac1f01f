package com.dalvivex.sdk.platform.entity;

/** A signed-in account as the platform's pages take it: its id and its game token. */
public class AccountEntity {

    private final String uid;
    private final String token;

    public AccountEntity(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
