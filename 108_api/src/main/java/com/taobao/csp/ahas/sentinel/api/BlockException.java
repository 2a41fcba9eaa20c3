package com.taobao.csp.ahas.sentinel.api;

/**
 * Exception that indicates block checker for any reason.
 *
 */
public abstract class BlockException extends Exception {

    protected BlockException(String message) {
        super(message);
    }
}
