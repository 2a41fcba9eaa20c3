/*
 * Holds the outcome of a switch change, either a success flag or an error code and message, built
 * by the two factories. success() leaves both error fields null, and fail() leaves success false.
 */
package com.taobao.csp.switchcenter.bean;

import com.taobao.csp.switchcenter.message.ErrorType;

/**
 * Outcome of a switch change.
 */
public class Result {

    private boolean success;
    private String errorCode;
    private String errorMessage;

    public Result() {
    }

    public static Result success() {
        Result result = new Result();
        result.success = true;
        return result;
    }

    public static Result fail(ErrorType errorType, String errorMessage) {
        Result result = new Result();
        // The code is the enum constant's name, e.g. SWITCH_NOT_EXIST.
        result.errorCode = errorType.name();
        result.errorMessage = errorMessage;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // A failure prints as "code: message", e.g. "VALUE_INVALID: x is neither a collection nor
        // a map".
        return success ? "success" : errorCode + ": " + errorMessage;
    }
}
