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

    // The pay server's refusal codes, as the pay flows read them.
    public static final int TOKEN_INVALID = -100;
    public static final int TOKEN_INVALID_CLOUD_SHOP = 115;
    public static final int PAY_LIMIT_JAPAN = -2001;
    public static final int PAY_RISK = -2002;
    public static final int SPECIFIC_RISK = -2003;
    public static final int AI_RISK = -2004;
    public static final int AGE_GATE_NEED_VPC = 148;
    public static final int AGE_GATE_RESTRICT = 149;

    /** The server's message, as a dialog shows it. */
    public String getDescribe() {
        return getMessage();
    }

    public boolean isPayLimit4Janpan() {
        return code == PAY_LIMIT_JAPAN;
    }

    public boolean isPayRisk() {
        return code == PAY_RISK;
    }

    public boolean isSpecificRisk() {
        return code == SPECIFIC_RISK;
    }

    public boolean isAi() {
        return code == AI_RISK;
    }

    public boolean isTokenInvalidWhenPay() {
        return code == TOKEN_INVALID || code == TOKEN_INVALID_CLOUD_SHOP;
    }

    public boolean isAgeGateNeedVPC() {
        return code == AGE_GATE_NEED_VPC;
    }

    public boolean isAgeGateRestrict() {
        return code == AGE_GATE_RESTRICT;
    }
}
