/*
 * Carries the endpoint string from a Lettuce connection future to the connection that its get or
 * join call returns. Connections obtained asynchronously then carry the same endpoint as the
 * client they came from.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * 将访问点从 future 传递到其返回的连接
 */
public class ConnectionFutureEnhancerEndpointHandler implements EnhancerHandler {

    /**
     * 日志
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(ConnectionFutureEnhancerEndpointHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        // Reads the String value attached through PTSFieldAccessor to the future by the client
        // handlers' afterAdvice; a future that never got one yields null, and nothing is copied.
        String rpcEndpoint = (String) PTSFieldAccessor.getFieldValue(event.getTarget(), String.class);
        if (rpcEndpoint != null) {
            PTSFieldAccessor.setFieldValue(returnValue, rpcEndpoint);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }


}
