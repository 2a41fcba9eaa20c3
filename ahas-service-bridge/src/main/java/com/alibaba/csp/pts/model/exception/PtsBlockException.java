package com.alibaba.csp.pts.model.exception;

/**
 * Thrown into the intercepted call when load-test traffic must not go on: mixed test and real
 * data, a missing route rule in strict mode, a mock that is set to fail.
 */
public class PtsBlockException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PtsBlockException(String message) {
        super(message);
    }

    public PtsBlockException(String message, Throwable cause) {
        super(message, cause);
    }

    public PtsBlockException(Throwable cause) {
        super(cause);
    }
}
