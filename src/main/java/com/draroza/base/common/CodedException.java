/*
 * A runtime exception that carries an integer code alongside its message.
 */
package com.draroza.base.common;

public final class CodedException extends RuntimeException {
    private final int code;

    public CodedException(String message, int code) {
        super(message);
        this.code = code;
    }
}
