/*
 * Connects the batch consume pointcut to BatchMessageListenerEnhancerTracingHandler, which is
 * named by its fully qualified class name as a plain string, so a rename or move of that handler
 * must be mirrored here.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class BatchMessageListenerEnhancer extends DefaultEnhancer {
    public BatchMessageListenerEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.consumer.BatchMessageListenerEnhancerTracingHandler"));
    }
}
