package com.alibaba.csp.ahas.sentinel.gateway.sc;

public final class SentinelScGatewayConstants {
	/**
	 * when blocked, return some info fields in response body
	 */
	public static final String FALLBACK_MSG_RESPONSE = "response";

	/**
	 * when blocked, redirect to a url
	 */
	public static final String FALLBACK_REDIRECT = "redirect";

	/**
	 * Holds only constants; instances are never created.
	 */
	private SentinelScGatewayConstants() {}
}
