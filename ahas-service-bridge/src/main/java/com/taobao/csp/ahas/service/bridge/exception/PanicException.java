package com.taobao.csp.ahas.service.bridge.exception;

/**
 * Thrown by a service whose failure to start means the agent cannot run at all.
 */
public class PanicException extends Exception {

    public PanicException(String message) {
        super(message);
    }
}
