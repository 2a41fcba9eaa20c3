/*
 * Rewrites the name argument of RedissonObject's prefixName and suffixName to a shadow key for
 * traffic carrying the REDIRECT test bag. Rules are looked up under one fixed URI, not per
 * connection. A thread-local store is cleared after each call, whether it returns or throws.
 */
package com.alibaba.csp.pts.plugin.router.redisson.v2x.key;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.alibaba.csp.pts.config.manager.holder.RedisConfigHolder;
import com.alibaba.csp.pts.model.config.route.redis.route.RedisKeyRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.redis.RedisKeyRouter;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.util.redis.ThreadLocalUtils;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

public class RedissonObjectEnhancerRouteHandler implements EnhancerHandler {

	/**
	 * Fixed lookup key for the route rule that applies to object names, whatever connection they
	 * later use.
	 */
	private static final String REDIS_COMMON_URI = "redis://*/0";

	@Override
	public boolean accept(InvokeEvent event) {
		return true;
	}

	@Override
	public void beforeAdvice(InvokeEvent event) {
		if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
			return;
		}
		RedisConfigHolder configHolder = RouteConfigManager.getRedisConfigHolder();
		RedisKeyRouteRule rule = configHolder.getRouteRule(REDIS_COMMON_URI, RedisKeyRouteRule.class);
		if (rule == null && SystemConfigManager.isInStrictRoutingMode()) {
			throw new PtsBlockException("strict mode, redis not configured " + REDIS_COMMON_URI);
		}
		// Outside strict mode a missing rule leaves the name as it is.
		if (rule == null) {
			return;
		}
		// prefixName takes the name as its second argument and suffixName as its first, hence
		// indexes 1 and 0.
		if ("prefixName".equals(event.getMethodName())) {
			String name = (String) event.getMethodArg(1);
			// Names containing { are left unchanged. StringUtils.contains returns false for null,
			// so a null name still goes to createStringShadowKey.
			if (!StringUtils.contains(name, "{")) {
				String newName = RedisKeyRouter.createStringShadowKey(rule, name);
				event.setMethodArg(1, newName);
			}
		} else if ("suffixName".equals(event.getMethodName())) {
			String name = (String) event.getMethodArg(0);
			if (!StringUtils.contains(name, "{")) {
				String newName = RedisKeyRouter.createStringShadowKey(rule, name);
				event.setMethodArg(0, newName);
			}
		}
	}

	@Override
	public void afterAdvice(InvokeEvent event, Object returnValue) {
		// Clearing here and in throwAdvice resets ThreadLocalUtils on both normal and exceptional
		// exits.
		ThreadLocalUtils.clear();
	}

	@Override
	public void throwAdvice(InvokeEvent event, Throwable throwable) {
		ThreadLocalUtils.clear();
	}
}
