/*
 * Wires in RPromiseEnhancerAfterHandler by its fully qualified class name, so this string must
 * follow any rename or move of that class.
 */
package com.alibaba.csp.pts.plugin.tracer.redisson.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class RPromiseEnhancer extends DefaultEnhancer {
    public RPromiseEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.redisson.v2x.RPromiseEnhancerAfterHandler"));
    }
}
