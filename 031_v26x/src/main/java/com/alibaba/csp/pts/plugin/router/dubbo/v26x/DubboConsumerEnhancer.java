/*
 * Enhancer whose handler class is given by name as a string, so moving or renaming
 * DubboConsumerEnhancerMockHandler means changing this string too.
 */
package com.alibaba.csp.pts.plugin.router.dubbo.v26x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class DubboConsumerEnhancer extends DefaultEnhancer {

    public DubboConsumerEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.dubbo.v26x.DubboConsumerEnhancerMockHandler"));
    }

}
