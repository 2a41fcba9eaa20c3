/*
 * Enhancer for intercepted HikariDataSource calls. It names its handler by a fully qualified
 * class-name string, so renaming or moving that handler class means changing this string.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class HikariDataSourceEnhancer extends DefaultEnhancer {
    public HikariDataSourceEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.hikaricp.v2x.HikariDataSourceEnhancerRouteHandler"));
    }
}
