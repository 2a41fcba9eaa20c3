/*
 * Builds a paired enhancer from two handlers named by class name: the route handler, which checks
 * and routes command keys, and the tracing handler, which records command arguments on the current
 * span.
 */
package com.alibaba.csp.pts.plugin.router.redisson.v2x.key;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PairEnhancer;

public class CommandAsyncServiceEnhancer extends PairEnhancer {
    public CommandAsyncServiceEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.redisson.v2x.key.CommandAsyncServiceEnhancerRouteHandler"),
                new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.redisson.v2x.key.CommandAsyncServiceEnhancerTracingHandler")
        );
    }
}
