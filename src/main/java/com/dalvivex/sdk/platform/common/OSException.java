package com.dalvivex.sdk.platform.common;

/**
 * An SDK-side failure of a payment step, with the code of the step that failed (the billing
 * response code where the store gave one; 0 otherwise). Java, so Kotlin callers may read the code
 * both as {@code code} and as {@code getCode()}.
 */
public class OSException extends RuntimeException {

    private final int code;

    public OSException(String message) {
        this(0, message);
    }

    public OSException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
