/*
 * Points the default enhancer at the tracing handler, naming it by its fully qualified class name
 * as a string rather than as a class reference.
 */
package com.alibaba.csp.pts.plugin.tracer.commons.httpclient.v3x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class HttpMethodDirectorEnhancer extends DefaultEnhancer{
    public HttpMethodDirectorEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.commons.httpclient.v3x.HttpMethodDirectorEnhancerTracingHandler"));
    }
}
