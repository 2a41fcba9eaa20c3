/*
 * Pairs the key-routing handler with the tracing handler for each intercepted sendCommand. Both
 * handlers are referenced by fully qualified name strings rather than class literals, so renaming
 * either class means updating these strings.
 */
package com.alibaba.csp.pts.plugin.router.jedis.v2x.key;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PairEnhancer;

public class ConnectionEnhancer extends PairEnhancer {


    public ConnectionEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.jedis.v2x.key.ConnectionEnhancerRouteHandler"),
                new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.jedis.v2x.key.ConnectionEnhancerTracingHandler"));
    }
}
