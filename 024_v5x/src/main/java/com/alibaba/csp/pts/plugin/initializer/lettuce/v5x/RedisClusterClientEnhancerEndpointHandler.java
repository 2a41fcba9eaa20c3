/*
 * Records on each RedisClusterClient an endpoint built from all its seed URIs, then copies it onto
 * what the matched connect methods return. beforeAdvice handles only the constructor and
 * afterAdvice only the other methods, so the endpoint is in place before any connect call.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import io.lettuce.core.RedisURI;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * Lettuce RedisClusterClient
 *
 */
public class RedisClusterClientEnhancerEndpointHandler implements EnhancerHandler {

    /**
     * 日志
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(RedisClusterClientEnhancerEndpointHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        String methodName = event.getMethodName();
        if ("<init>".equals(methodName)) {
            // Argument 1 is the Iterable admitted by the pointcut. The cast is unchecked, so its
            // elements are only checked as RedisURI when the adapter iterates them; a null
            // Iterable gives an empty endpoint.
            Iterable<RedisURI> redisUris = (Iterable<RedisURI>) event.getMethodArg(1);
            String rpcEndpoint = LettuceAttachAdapter.getRpcEndpoint(redisUris);
            PTSFieldAccessor.setFieldValue(event.getTarget(), rpcEndpoint);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        String methodName = event.getMethodName();
        // The constructor was handled before it ran; other calls copy the client's endpoint onto
        // their result, and skip when none was recorded.
        if ("<init>".equals(methodName)) {
            return;
        }
        String rpcEndpoint = (String) PTSFieldAccessor.getFieldValue(event.getTarget(), String.class);
        if (rpcEndpoint != null) {
            PTSFieldAccessor.setFieldValue(returnValue, rpcEndpoint);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }

}
