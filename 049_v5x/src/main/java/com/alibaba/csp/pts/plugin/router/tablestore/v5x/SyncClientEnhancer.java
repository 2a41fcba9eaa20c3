/*
 * Pairs two advice handlers for the intercepted SyncClient calls, each given by its fully
 * qualified class name: the route handler is the first of the pair and the tracing handler the
 * second.
 */
package com.alibaba.csp.pts.plugin.router.tablestore.v5x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PairEnhancer;

public class SyncClientEnhancer extends PairEnhancer {

    public SyncClientEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.tablestore.v5x.SyncClientEnhancerRouteHandler"),
                new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.tablestore.v5x.SyncClientEnhancerTracingHandler"));
    }
}
