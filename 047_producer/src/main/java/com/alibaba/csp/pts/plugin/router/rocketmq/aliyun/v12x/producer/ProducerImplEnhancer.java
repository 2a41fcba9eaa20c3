/*
 * Supplies the enhancer for intercepted producer calls, naming ProducerImplEnhancerMockHandler as
 * its handler class.
 */
package com.alibaba.csp.pts.plugin.router.rocketmq.aliyun.v12x.producer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ProducerImplEnhancer extends DefaultEnhancer {

    /**
     * The string must spell the handler's package and class name exactly, so moving or renaming
     * that class requires updating it here.
     */
    public ProducerImplEnhancer() {
        // handler is loaded by name
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.rocketmq.aliyun.v12x.producer.ProducerImplEnhancerMockHandler"));
    }

}
