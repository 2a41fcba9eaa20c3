/*
 * Ties the RedisClient plugin to RedisClientEnhancerEndpointHandler through its full class-name
 * string, which must change if that class moves.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class RedisClientEnhancer extends DefaultEnhancer {

    /**
     * 构造
     */
    public RedisClientEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.lettuce.v5x.RedisClientEnhancerEndpointHandler"));
    }

}
