/*
 * Wires the generic enhancer to the Dubbo mock handler, which is named by its fully qualified
 * class name string, not by a class reference.
 */
package com.alibaba.csp.pts.plugin.router.dubbo.v27x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class DubboConsumerEnhancer extends DefaultEnhancer {

    public DubboConsumerEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.dubbo.v27x.DubboConsumerEnhancerMockHandler"));
    }

}
