/*
 * Builds the enhancer for HttpChannel.handle and hands DefaultEnhancerHandler the fully qualified
 * name of HttpChannelEnhancerTracingHandler, not an instance of it.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v9x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class HttpChannelEnhancer extends DefaultEnhancer {

    public HttpChannelEnhancer() {
        super(new DefaultEnhancerHandler(HttpChannelEnhancerTracingHandler.class.getName()));
    }

}
