/*
 * Builds the enhancer for Server.handle and passes DefaultEnhancerHandler the fully qualified name
 * of ServerEnhancerTracingHandler, not an instance of it.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v9x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class ServerEnhancer extends DefaultEnhancer {

    public ServerEnhancer() {
        super(new DefaultEnhancerHandler(ServerEnhancerTracingHandler.class.getName()));
    }

}
