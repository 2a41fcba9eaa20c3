/*
 * Supplies the enhancer for the basicPublish pointcut by naming ChannelNEnhancerMockHandler as a
 * string, which must be kept in step if that class moves.
 */
package com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.producer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ChannelNEnhancer extends DefaultEnhancer {

    public ChannelNEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.producer.ChannelNEnhancerMockHandler"));
    }
}
