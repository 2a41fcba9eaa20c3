/*
 * Wires in CommandAsyncServiceEnhancerTracingEnhancer by its fully qualified class name, so any
 * rename or move of that class must update this string.
 */
package com.alibaba.csp.pts.plugin.tracer.redisson.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;

public class CommandAsyncServiceEnhancer extends DefaultEnhancer {
    public CommandAsyncServiceEnhancer() {
        super(new DefaultEnhancerHandler("com.alibaba.csp.pts.plugin.tracer.redisson.v2x.CommandAsyncServiceEnhancerTracingEnhancer"));
    }
}
