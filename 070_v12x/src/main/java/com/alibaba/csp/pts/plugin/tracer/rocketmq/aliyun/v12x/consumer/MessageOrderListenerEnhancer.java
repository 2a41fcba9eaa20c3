/*
 * Connects the ordered listener pointcut to MessageOrderListenerEnhancerTracingHandler, which is
 * named by its fully qualified class name as a plain string, so that name must follow any rename
 * or move of the handler.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class MessageOrderListenerEnhancer extends DefaultEnhancer {

    public MessageOrderListenerEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.consumer.MessageOrderListenerEnhancerTracingHandler"));
    }
}
