/*
 * Advice handler that, after an intercepted call, reads the Redisson Config from the target
 * connection manager. It turns that Config into an endpoint string through RedissonAttachAdapter,
 * then passes the string, with the target, to PTSFieldAccessor.setFieldValue.
 */
package com.alibaba.csp.pts.plugin.initializer.redisson.v2x;

import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import org.redisson.config.Config;
import org.redisson.connection.ConnectionManager;

public class ConnectionManagerEnhancerEndpointHandler implements EnhancerHandler {

    @Override
    public boolean accept(InvokeEvent event) {
        // Every event is accepted, so the selection of calls rests entirely on
        // ConnectionManagerPointcut.
        return true;
    }

    /**
     * Nothing happens before the call or on a throw; only afterAdvice does work.
     */
    @Override
    public void beforeAdvice(InvokeEvent event) {

    }

    @Override
    public void afterAdvice(InvokeEvent event,
                            Object o) {

        // The cast relies on the pointcut selecting MasterSlaveConnectionManager and its
        // subclasses; any other target would throw ClassCastException here.
        ConnectionManager connectionManager = (ConnectionManager) event.getTarget();

        Config cfg = connectionManager.getCfg();
        String endpointString = RedissonAttachAdapter.getEndpoint(cfg);

        PTSFieldAccessor.setFieldValue(event.getTarget(), endpointString);
    }

    @Override
    public void throwAdvice(InvokeEvent event,
                            Throwable throwable) {

    }
}
