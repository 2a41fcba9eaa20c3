/*
 * Holds six Prometheus collectors for Sentinel statistics, all built and registered in the given
 * CollectorRegistry by the constructor, plus the application name that callers supply as the first
 * label value. The pass, success and exception counters, the response-time histogram and the
 * thread gauge use the application and resource labels; the block counter adds type, limit_app and
 * origin. Registration happens in the constructor, so a second instance on the same registry fails
 * on duplicate metric names.
 */
package com.garneno.jk.center.common.sentinel.prometheus;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

/**
 * The Prometheus collectors that {@link PrometheusExtension} feeds, registered once in the given
 * registry. Every collector is labelled by application and resource; block requests also by block
 * exception type, the rule's limit app and the caller's origin.
 */
public class PrometheusSentinelRegistry {

	private static final String APPLICATION = "application";
	private static final String RESOURCE = "resource";

	/**
	 * Not bound to any collector here; callers pass it as the first label value.
	 */
	private final String application;
	private final Counter passRequests;
	private final Counter blockRequests;
	private final Counter successRequests;
	private final Counter exceptionRequests;
	private final Histogram rtHist;
	private final Gauge currentThreads;

	public PrometheusSentinelRegistry(CollectorRegistry registry, String application) {
		this.application = application;
		this.passRequests = Counter.build().name("sentinel_pass_requests_total")
				.help("Requests passed by Sentinel").labelNames(APPLICATION, RESOURCE).register(registry);
		this.blockRequests = Counter.build().name("sentinel_block_requests_total")
				.help("Requests blocked by Sentinel")
				.labelNames(APPLICATION, RESOURCE, "type", "limit_app", "origin").register(registry);
		this.successRequests = Counter.build().name("sentinel_success_requests_total")
				.help("Requests completed").labelNames(APPLICATION, RESOURCE).register(registry);
		this.exceptionRequests = Counter.build().name("sentinel_exception_requests_total")
				.help("Requests that threw a traced exception").labelNames(APPLICATION, RESOURCE).register(registry);
		// Observations are in seconds, so times measured in milliseconds must be divided by 1000
		// first.
		this.rtHist = Histogram.build().name("sentinel_rt_seconds")
				.help("Response time of completed requests, in seconds").labelNames(APPLICATION, RESOURCE).register(registry);
		// A gauge, so it must be raised on entry and lowered on exit to stay accurate.
		this.currentThreads = Gauge.build().name("sentinel_current_threads")
				.help("Threads currently inside the resource").labelNames(APPLICATION, RESOURCE).register(registry);
	}

	public String getApplication() {
		return application;
	}

	public Counter getPassRequests() {
		return passRequests;
	}

	public Counter getBlockRequests() {
		return blockRequests;
	}

	public Counter getSuccessRequests() {
		return successRequests;
	}

	public Counter getExceptionRequests() {
		return exceptionRequests;
	}

	public Histogram getRtHist() {
		return rtHist;
	}

	public Gauge getCurrentThreads() {
		return currentThreads;
	}
}
