/*
 * Ties the cluster-client plugin to RedisClusterClientEnhancerEndpointHandler through its full
 * class-name string, which must match that class exactly.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class RedisClusterClientEnhancer extends DefaultEnhancer {

    /**
     * 构造
     */
    public RedisClusterClientEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.lettuce.v5x.RedisClusterClientEnhancerEndpointHandler"));
    }

}
