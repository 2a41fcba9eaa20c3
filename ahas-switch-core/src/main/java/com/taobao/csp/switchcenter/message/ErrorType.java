package com.taobao.csp.switchcenter.message;

/**
 * Error kinds of the switch centre; the name is the error code reported in results and logs.
 */
public enum ErrorType {
    SWITCH_NOT_EXIST,
    VALUE_INVALID,
    CALLBACK_FAIL,
    LISTEN_ACM_SET_VAIL
}
