/*
 * Supplies the statement aspect's enhancer, naming its tracing handler class by a fully qualified
 * string rather than a class reference.
 */
package com.alibaba.csp.pts.plugin.tracer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class StatementEnhancer extends DefaultEnhancer {
    public StatementEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.hikaricp.v2x.StatementEnhancerTracingHandler"));
    }
}
