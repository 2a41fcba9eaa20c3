/*
 * Binds callable-statement interception to CallableStatementEnhancerParameterHandler, named by a
 * fully qualified string, so moving or renaming that class means editing this string.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class CallableStatementEnhancer extends DefaultEnhancer {

    public CallableStatementEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x.CallableStatementEnhancerParameterHandler"));
    }
}
