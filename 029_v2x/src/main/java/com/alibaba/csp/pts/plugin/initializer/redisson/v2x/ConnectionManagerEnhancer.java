/*
 * Enhancer that delegates advice to ConnectionManagerEnhancerEndpointHandler, which is named by a
 * fully qualified class-name string rather than a class reference.
 */
package com.alibaba.csp.pts.plugin.initializer.redisson.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ConnectionManagerEnhancer extends DefaultEnhancer {

    public ConnectionManagerEnhancer() {
        // This string must be kept in step if the handler class is renamed or moved.
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.redisson.v2x.ConnectionManagerEnhancerEndpointHandler"));
    }
}
