/*
 * Wires the Lettuce command-builder interception to its handler, which is passed to
 * DefaultEnhancerHandler by its fully qualified class name as a string, not as a class reference.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class RedisCommandBuilderEnhancer extends DefaultEnhancer {

    public RedisCommandBuilderEnhancer() {
        super(new DefaultEnhancerHandler(
                "com.alibaba.csp.pts.plugin.initializer.lettuce.v5x.RedisCommandBuilderEnhancerEndpointAndCommandHandler"));
    }
}
