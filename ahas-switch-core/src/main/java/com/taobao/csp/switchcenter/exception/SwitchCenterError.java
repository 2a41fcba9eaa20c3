/*
 * Unchecked switch centre error that carries only a message, with no cause.
 */
package com.taobao.csp.switchcenter.exception;

public class SwitchCenterError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SwitchCenterError(String message) {
        super(message);
    }
}
