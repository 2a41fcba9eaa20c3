/*
 * Hooks the listener tracing handler into the default enhancer by naming its fully qualified class
 * as a string, so renaming or moving that class must update this literal.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v3x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class MessageListenerEnhancer extends DefaultEnhancer {
    public MessageListenerEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.rocketmq.v3x.consumer.MessageListenerEnhancerTracingHandler"));
    }
}
