/*
 * Checked exception for push errors that carries a numeric code alongside its message.
 */
package com.solrodor.push.core;

public class PushException extends Exception {

    protected int code;

    public PushException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
