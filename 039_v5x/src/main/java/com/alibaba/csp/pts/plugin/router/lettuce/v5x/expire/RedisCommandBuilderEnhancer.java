/*
 * Binds the expire-capping route handler to the default enhancer by its fully qualified class
 * name, given as a string rather than a class reference.
 */
package com.alibaba.csp.pts.plugin.router.lettuce.v5x.expire;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class RedisCommandBuilderEnhancer extends DefaultEnhancer {
    public RedisCommandBuilderEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.lettuce.v5x.expire.RedisCommandBuilderEnhancerRouteHandler"));
    }
}
