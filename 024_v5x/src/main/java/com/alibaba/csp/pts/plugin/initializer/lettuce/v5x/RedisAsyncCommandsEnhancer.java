/*
 * Ties the async-commands plugin to RedisAsyncCommandsEnhancerEndpointHandler, named by a full
 * class-name string that must match that class exactly.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class RedisAsyncCommandsEnhancer extends DefaultEnhancer {

    /**
     * 构造
     */
    public RedisAsyncCommandsEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.lettuce.v5x.RedisAsyncCommandsEnhancerEndpointHandler"));
    }

}
