/*
 * Unchecked switch centre exception that carries a message only, without a cause.
 */
package com.taobao.csp.switchcenter.exception;

public class SwitchCenterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SwitchCenterException(String message) {
        super(message);
    }
}
