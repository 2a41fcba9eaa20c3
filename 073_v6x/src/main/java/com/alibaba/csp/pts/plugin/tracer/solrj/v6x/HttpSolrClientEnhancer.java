/*
 * Hooks the tracing handler into the default enhancer by passing the handler's fully qualified
 * class name as a string.
 */
package com.alibaba.csp.pts.plugin.tracer.solrj.v6x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class HttpSolrClientEnhancer extends DefaultEnhancer {

    public HttpSolrClientEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.solrj.v6x.HttpSolrClientEnhancerTracingHandler"));
    }

}
