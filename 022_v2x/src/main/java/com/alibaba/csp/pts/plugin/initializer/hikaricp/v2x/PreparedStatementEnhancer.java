/*
 * Binds the prepared-statement pointcut to PreparedStatementEnhancerParameterHandler, named by a
 * fully qualified string that must follow any rename or move of that class.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class PreparedStatementEnhancer extends DefaultEnhancer {

    public PreparedStatementEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x.PreparedStatementEnhancerParameterHandler"));
    }
}
