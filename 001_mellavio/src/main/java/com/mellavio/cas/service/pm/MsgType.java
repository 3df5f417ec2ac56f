/*
 * Status codes for login and password checks; the policy action reads their ranges: below 10
 * errors, 10–19 action required, 20–29 warnings, 100 success.
 */
package com.mellavio.cas.service.pm;

public enum MsgType {
    
    WRONG_PASSWORD(1),
    LOGIN_DISABLED(2),
    LOGIN_INACTIVE(3),
    USER_DISABLED(4),
    USER_INACTIVE(5),
    MAX_LOGIN(6),
    EXPIRED_PASSWORD(11),
    USED_PASSWORD(12),
    MUSTCHANGE_PASSWORD(13),
    USER_EXPIRE(14),
    LOGIN_EXPIRE(16),
    SYSTEM_ERROR(17),
    WEAK_PASSWORD(18),
    WARN_PASSWORD_EXPIRED(21),
    SUCCESS(100);

    private final int value;

    MsgType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
