/*
 * Builds a single-handler enhancer that runs RedissonObjectEnhancerRouteHandler, named by class
 * name.
 */
package com.alibaba.csp.pts.plugin.router.redisson.v2x.key;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class RedissonObjectEnhancer extends DefaultEnhancer {
    public RedissonObjectEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.router.redisson.v2x.key.RedissonObjectEnhancerRouteHandler"));
    }
}
