/*
 * Links the default enhancer to the route handler through a class-name string, which the compiler
 * does not check.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class StatementEnhancer extends DefaultEnhancer {
    public StatementEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.hikaricp.v2x.StatementEnhancerRouteHandler"));
    }
}
