/*
 * Unchecked base error raised when leaving a guarded entry goes wrong.
 */
package com.taobao.csp.ahas.sentinel.api;

/**
 * error in free entry
 *
 */
public abstract class ErrorEntryFreeException extends RuntimeException {

    protected ErrorEntryFreeException(String message) {
        super(message);
    }
}
