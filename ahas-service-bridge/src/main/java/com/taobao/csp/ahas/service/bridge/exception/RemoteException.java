package com.taobao.csp.ahas.service.bridge.exception;

/**
 * A call to or a request for the remote console failed.
 */
public class RemoteException extends Exception {

    public RemoteException(String message) {
        super(message);
    }
}
