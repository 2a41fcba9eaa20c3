package com.taobao.csp.ahas.service.exception;

/**
 * Thrown when the agent client cannot set itself up, e.g. the gateway refuses or cannot be reached.
 */
public class AhasClientException extends Exception {

    public AhasClientException(String message) {
        super(message);
    }
}
