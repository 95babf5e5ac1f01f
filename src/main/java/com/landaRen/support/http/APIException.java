package com.landaRen.support.http;

/**
 * A server answer whose envelope carries a retcode other than 0: the code and the server's
 * message.
 */
public class APIException extends RuntimeException {

    private final int code;

    public APIException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
