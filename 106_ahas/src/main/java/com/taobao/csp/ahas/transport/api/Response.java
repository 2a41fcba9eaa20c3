/*
 * Immutable outcome of a gateway call, built only through the two factories. Success always has a
 * null error, and failure always has null data.
 */
package com.taobao.csp.ahas.transport.api;

/**
 * Outcome of a call: data on success, an error message otherwise.
 */
public class Response<T> {

    private final boolean success;
    private final T data;
    private final String error;

    private Response(boolean success, T data, String error) {
        this.success = success;
        this.data = data;
        this.error = error;
    }

    /**
     * Success may still carry null data, e.g. for a reply with no data field.
     */
    public static <T> Response<T> ofSuccess(T data) {
        return new Response<T>(true, data, null);
    }

    public static <T> Response<T> ofFailure(String error) {
        return new Response<T>(false, null, error);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        // Failure text shows only the error, e.g. Response{failure, error=timeout}.
        return success ? "Response{success, data=" + data + "}" : "Response{failure, error=" + error + "}";
    }
}
