/*
 * Sends calls intercepted by the pointcut to MessageListenerEnhancerTracingHandler, which
 * DefaultEnhancerHandler receives as a class name string.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class MessageListenerEnhancer extends DefaultEnhancer {

    public MessageListenerEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.consumer.MessageListenerEnhancerTracingHandler"));
    }

}
