/*
 * Replaces the key passed to cluster slot calculation with its shadow key when the current trace
 * carries the REDIRECT test bag. The endpoint used for the rule lookup is read from a thread-local
 * through ThreadLocalUtils. That value is cleared after every intercepted call, whether it returns
 * or throws, so a stored endpoint is used for at most one lookup.
 */
package com.alibaba.csp.pts.plugin.router.jedis.v2x.key;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.holder.RedisConfigHolder;
import com.alibaba.csp.pts.model.config.route.redis.route.RedisKeyRouteRule;
import com.alibaba.csp.pts.plugin.common.redis.RedisKeyRouter;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.util.redis.ThreadLocalUtils;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class JedisClusterCRC16Enhancer implements Enhancer {

    private static final Logger LOGGER = LoggerFactory.getLogger(JedisClusterCRC16Enhancer.class);

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) {
        // Returning early still leaves cleanup to afterAdvice, which clears the thread-local on
        // every path.
        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        // Argument 0 of getSlot is the key. It stays an Object here because RedisKeyRouter
        // receives it as one.
        Object key = invokeEvent.getMethodArg(0);
        String redisUri = (String) ThreadLocalUtils.get();
        if (redisUri == null) {
            LOGGER.warn("redisUri is empty.");
            return;
        }

        RedisConfigHolder configHolder = RouteConfigManager.getRedisConfigHolder();
        RedisKeyRouteRule rule = configHolder.getRouteRule(redisUri, RedisKeyRouteRule.class);
        // Unlike the connection handler, a missing rule never blocks here, and the key is left
        // unchanged even in strict mode.
        if (rule == null) {
            return;
        }

        if (RedisKeyRouter.accept(rule, key)) {
            // Replacing the argument makes the computed slot that of the shadow key rather than
            // the original key.
            invokeEvent.setMethodArg(0, RedisKeyRouter.createShadowKey(rule, key));
        }
    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object o) {
        ThreadLocalUtils.clear();
    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {
        ThreadLocalUtils.clear();
    }
}
