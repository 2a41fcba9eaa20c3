/*
 * Hands the default enhancer its tracing handler by fully qualified class name, so moving or
 * renaming JedisEnhancerTracingHandler means updating this string.
 */
package com.alibaba.csp.pts.plugin.tracer.jedis.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class JedisEnhancer extends DefaultEnhancer {

    public JedisEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.jedis.v2x.JedisEnhancerTracingHandler"));
    }
}
