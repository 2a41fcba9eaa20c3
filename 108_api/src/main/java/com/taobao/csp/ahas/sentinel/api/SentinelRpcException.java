package com.taobao.csp.ahas.sentinel.api;

/**
 * This exception indicates rpc error.
 *
 */
public abstract class SentinelRpcException extends RuntimeException {
}
