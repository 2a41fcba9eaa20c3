/*
 * Builds the enhancer by naming its handler through a fully qualified class-name string, so moving
 * or renaming LoggerConfigEnhancerRouteHandler requires updating this string.
 */
package com.alibaba.csp.pts.plugin.router.log4j2.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class LoggerConfigEnhancer extends DefaultEnhancer {
    public LoggerConfigEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.log4j2.v2x.LoggerConfigEnhancerRouteHandler"));
    }
}
