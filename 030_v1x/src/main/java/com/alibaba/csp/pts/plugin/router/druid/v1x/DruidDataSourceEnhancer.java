/*
 * Wires the default enhancer to the route handler.
 */
package com.alibaba.csp.pts.plugin.router.druid.v1x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class DruidDataSourceEnhancer extends DefaultEnhancer {

    public DruidDataSourceEnhancer() {
        // The handler is given only by its fully qualified class name, so this string must stay in
        // step with that class's package and name.
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.druid.v1x.DruidDataSourceEnhancerRouteHandler"));
    }

}
