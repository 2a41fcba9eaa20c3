/*
 * Supplies the default enhancer with the route handler for logback events.
 */
package com.alibaba.csp.pts.plugin.router.logback.v1x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

/**
 * 路由切面
 *
 */
public class LoggerEnhancer extends DefaultEnhancer {

    public LoggerEnhancer() {
        // The handler is named by a string, so moving or renaming LoggerEnhancerRouteHandler also
        // requires changing this text.
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.logback.v1x.LoggerEnhancerRouteHandler"));
    }

}
