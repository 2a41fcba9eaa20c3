/*
 * Supplies the publish enhancer by giving the framework the fully qualified class name of the
 * producer tracing handler, so that string must match the handler class exactly.
 */
package com.alibaba.csp.pts.plugin.tracer.rabbit.amqp.v4x.producer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ChannelNEnhancer extends DefaultEnhancer {
    public ChannelNEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.rabbit.amqp.v4x.producer.ChannelNEnhancerTracingHandler"));
    }
}
