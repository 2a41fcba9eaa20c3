/*
 * Sends Sentinel metric callbacks to Prometheus collectors held by a PrometheusSentinelRegistry
 * bean. Spring hands in the application context, which is kept in a static field. The registry is
 * looked up from that context on first use and then cached statically, so every instance shares
 * it. Each callback does nothing until a registry is found, and labels its series with the
 * application name and the resource.
 */
package com.garneno.jk.center.common.sentinel.prometheus;

import com.alibaba.csp.sentinel.metric.extension.MetricExtension;
import com.alibaba.csp.sentinel.slots.block.BlockException;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class PrometheusExtension implements MetricExtension, ApplicationContextAware {

	/**
	 * Static, so a context set on any one instance is visible to every instance.
	 */
	private static ApplicationContext context;

	private static PrometheusSentinelRegistry prometheusSenRegistry;

	/**
	 * Returns the cached registry if there is one, and otherwise fetches it from the context. It
	 * returns null while no context has been set, and getBean throws if no such bean exists.
	 */
	private PrometheusSentinelRegistry getRegistry() {
		if(prometheusSenRegistry!=null){
			return prometheusSenRegistry;
		}
		if (context != null) {
			prometheusSenRegistry = context.getBean(PrometheusSentinelRegistry.class);
		}
		return prometheusSenRegistry;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	@Override
	public void addPass(String resource, int n, Object... args) {
		if (getRegistry() != null) {
			// The counter rises by n, the number of passed entries, under the application and
			// resource labels.
			getRegistry().getPassRequests().labels(getRegistry().getApplication(), resource).inc(n);
		}
	}

	@Override
	public void addBlock(String resource, int n, String origin, BlockException ex, Object... args) {
		if (getRegistry() != null) {
			// Block series also carry the exception's simple class name, the rule's limit app and
			// the caller origin.
			getRegistry().getBlockRequests().labels(getRegistry().getApplication(), resource, ex.getClass().getSimpleName(), ex.getRuleLimitApp(), origin).inc(n);
		}
	}

	@Override
	public void addSuccess(String resource, int n, Object... args) {
		if (getRegistry() != null) {
			getRegistry().getSuccessRequests().labels(getRegistry().getApplication(), resource).inc(n);
		}
	}

	@Override
	public void addException(String resource, int n, Throwable throwable) {
		if (getRegistry() != null) {
			getRegistry().getExceptionRequests().labels(getRegistry().getApplication(), resource).inc(n);
		}
	}

	@Override
	public void addRt(String resource, long rt, Object... args) {
		if (getRegistry() != null) {
			// The value is divided by 1000 before it is observed, so an rt of 250 is recorded as
			// 0.25.
			getRegistry().getRtHist().labels(getRegistry().getApplication(), resource).observe(rt / 1000D);
		}
	}

	@Override
	public void increaseThreadNum(String resource, Object... args) {
		if (getRegistry() != null) {
			// This gauge goes up here and down in decreaseThreadNum, so it tracks current threads
			// only when those calls are paired.
			getRegistry().getCurrentThreads().labels(getRegistry().getApplication(), resource).inc();
		}
	}

	@Override
	public void decreaseThreadNum(String resource, Object... args) {
		if (getRegistry() != null) {
			getRegistry().getCurrentThreads().labels(getRegistry().getApplication(), resource).dec();
		}
	}


}
