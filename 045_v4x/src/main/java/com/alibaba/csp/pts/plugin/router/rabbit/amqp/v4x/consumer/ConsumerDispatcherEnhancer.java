/*
 * Supplies the enhancer for the consumer delivery pointcut by passing the handler's fully
 * qualified name as a string, so this text must change if ConsumerDispatcherEnhancerMockHandler is
 * renamed or moved.
 */
package com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ConsumerDispatcherEnhancer extends DefaultEnhancer {

    public ConsumerDispatcherEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.consumer.ConsumerDispatcherEnhancerMockHandler"));
    }
}
