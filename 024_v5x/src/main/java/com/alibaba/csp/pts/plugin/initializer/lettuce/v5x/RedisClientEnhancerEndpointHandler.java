/*
 * Records an endpoint string on each RedisClient as it is constructed, then copies that string
 * onto whatever the client's matched connect methods return. The two advices split the work by
 * method name: beforeAdvice acts only on the constructor, and afterAdvice only on the other
 * methods. A future returned here later passes the value on to its connection through the
 * connection-future handler.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import io.lettuce.core.RedisURI;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * Lettuce RedisClient
 *
 */
public class RedisClientEnhancerEndpointHandler implements EnhancerHandler {

    /**
     * 日志
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(RedisClientEnhancerEndpointHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        String methodName = event.getMethodName();
        if (!"<init>".equals(methodName)) {
            return;
        }
        // Argument 1 is the RedisURI, because the pointcut only admits the constructor taking
        // ClientResources then RedisURI. A null URI gives an empty endpoint, which is still
        // stored.
        RedisURI redisUri = (RedisURI) event.getMethodArg(1);
        
        String rpcEndpoint = LettuceAttachAdapter.getRpcEndpoint(redisUri);
        PTSFieldAccessor.setFieldValue(event.getTarget(), rpcEndpoint);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        String methodName = event.getMethodName();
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
