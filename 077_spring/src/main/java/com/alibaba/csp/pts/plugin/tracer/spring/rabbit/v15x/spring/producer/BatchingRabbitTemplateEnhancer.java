/*
 * Supplies the enhancer for the send pointcut. Its handler is named by a fully qualified class
 * name string, so renaming or moving BatchingRabbitTemplateEnhancerTracingHandler means changing
 * this string as well.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.producer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class BatchingRabbitTemplateEnhancer extends DefaultEnhancer {

    public BatchingRabbitTemplateEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.producer.BatchingRabbitTemplateEnhancerTracingHandler"));
    }
}
