/*
 * Pairs the route handler with the tracing handler so both act on each intercepted connection
 * call.
 */
package com.alibaba.csp.pts.plugin.router.mongodb.v3x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PairEnhancer;

public class ConnectionEnhancer extends PairEnhancer {

    public ConnectionEnhancer() {
        // The strings are the fully qualified names of the two handler classes, so moving or
        // renaming either class means updating them here.
        super(
                new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.mongodb.v3x.ConnectionEnhancerRouteHandler"),
                new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.mongodb.v3x.ConnectionEnhancerTracingHandler")
        );
    }
}
