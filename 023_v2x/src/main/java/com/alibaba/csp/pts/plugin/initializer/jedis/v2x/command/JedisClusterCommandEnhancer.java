/*
 * Wires the JedisClusterCommand pointcut to JedisClusterCommandEnhancerHandler. The handler is
 * named as a string, so that class must keep this exact fully qualified name.
 */
package com.alibaba.csp.pts.plugin.initializer.jedis.v2x.command;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class JedisClusterCommandEnhancer extends DefaultEnhancer {

    public JedisClusterCommandEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.initializer.jedis.v2x.command.JedisClusterCommandEnhancerHandler"));
    }

}
