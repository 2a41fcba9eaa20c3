/*
 * Enhancer that hands intercepted statement executions to PreparedStatementEnhancerCheckHandler.
 * It finds that handler by its fully qualified name, so the string must follow any rename of that
 * class.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class PreparedStatementEnhancer extends DefaultEnhancer {
    public PreparedStatementEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.hikaricp.v2x.PreparedStatementEnhancerCheckHandler"));
    }
}
