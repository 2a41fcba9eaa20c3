/*
 * Maps intercepted method names to handler classes: onMessage goes to the single-message tracing
 * handler and onMessageBatch to the batch handler. The handlers are named by fully qualified
 * class-name strings, so moving or renaming either class means updating these strings; the names
 * must also match those used by MessageListenerPointcut.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.consumer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DispatchEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;

import java.util.HashMap;
import java.util.Map;

public class MessageListenerEnhancer extends DispatchEnhancer {
    @Override
    protected Map<String, EnhancerHandler> createMethodMapping() {
        Map<String, EnhancerHandler> methodMapping = new HashMap<String, EnhancerHandler>(2);
        methodMapping.put("onMessage"
                , new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.consumer.MessageListenerEnhancerSingleTracingHandler"));

        methodMapping.put("onMessageBatch"
                , new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.consumer.MessageListenerEnhancerBatchTracingHandler"));
        return methodMapping;
    }
}
