package com.alibaba.csp.pts.model.exception;

/**
 * An unexpected failure inside the load-test code itself (a router that broke, a mock server that
 * answered with an error).
 */
public class PtsUnknownException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PtsUnknownException(String message) {
        super(message);
    }

    public PtsUnknownException(Throwable cause) {
        super(cause);
    }
}
