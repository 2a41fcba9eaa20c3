/*
 * Ties the connection-future plugin to ConnectionFutureEnhancerEndpointHandler, which copies the
 * endpoint string from a Lettuce connection future to the connection it returns.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ConnectionFutureEnhancer extends DefaultEnhancer {

    /**
     * 构造
     */
    public ConnectionFutureEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.lettuce.v5x.ConnectionFutureEnhancerEndpointHandler"));
    }

}
