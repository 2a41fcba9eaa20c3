package com.alibaba.csp.ahas.sentinel.gateway.sc;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the Sentinel Spring Cloud Gateway starter, under "spring.cloud.ahas.sentinel.scg".
 */
@ConfigurationProperties(prefix = "spring.cloud.ahas.sentinel.scg")
public class SentinelGatewayProperties {

	private FallbackProperties fallback = new FallbackProperties();

	public FallbackProperties getFallback() {
		return fallback;
	}

	public void setFallback(FallbackProperties fallback) {
		this.fallback = fallback;
	}

	/**
	 * What a blocked request gets: with mode "response" the status and body below, with mode
	 * "redirect" a redirect to the url below; unset keeps Sentinel's default answer.
	 */
	public static class FallbackProperties {

		private String mode;

		private String redirect;

		private String responseBody;

		private int responseStatus = 429;

		public String getMode() {
			return mode;
		}

		public void setMode(String mode) {
			this.mode = mode;
		}

		public String getRedirect() {
			return redirect;
		}

		public void setRedirect(String redirect) {
			this.redirect = redirect;
		}

		public String getResponseBody() {
			return responseBody;
		}

		public void setResponseBody(String responseBody) {
			this.responseBody = responseBody;
		}

		public int getResponseStatus() {
			return responseStatus;
		}

		public void setResponseStatus(int responseStatus) {
			this.responseStatus = responseStatus;
		}
	}
}
