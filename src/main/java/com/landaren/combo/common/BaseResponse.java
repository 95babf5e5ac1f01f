package com.landaren.combo.common;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every answer of the SDK's servers: {retcode, message, data}; retcode 0 is
 * success. Java getters, so Kotlin callers may read isSuccess as a property or call it.
 */
public class BaseResponse<T> {

    @SerializedName("retcode")
    private int retCode;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private T data;

    public int getRetCode() {
        return retCode;
    }

    public String message() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return retCode == 0;
    }

    @Override
    public String toString() {
        return "BaseResponse{retcode=" + retCode + ", message=" + message + ", data=" + data + "}";
    }
}
