/*
 * Wires the constructor pointcut to JedisEnhancerEndpointHandler. The handler is named by a
 * string, so it must keep this exact fully qualified class name.
 */
package com.alibaba.csp.pts.plugin.initializer.jedis.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class JedisEnhancer extends DefaultEnhancer {

    public JedisEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.jedis.v2x.JedisEnhancerEndpointHandler"));
    }

}
