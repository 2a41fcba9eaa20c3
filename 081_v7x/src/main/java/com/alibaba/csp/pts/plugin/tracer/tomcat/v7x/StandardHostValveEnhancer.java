/*
 * Tells the AOP bridge which handler class handles each intercepted StandardHostValve call: the
 * tracing handler by default, and the throwable handler for calls keyed as "throwable".
 */
package com.alibaba.csp.pts.plugin.tracer.tomcat.v7x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DispatchEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;

import java.util.HashMap;
import java.util.Map;

public class StandardHostValveEnhancer extends DispatchEnhancer {

    @Override
    protected EnhancerHandler createDefaultHandler() {
        return new DefaultEnhancerHandler(
            "com.alibaba.csp.pts.plugin.tracer.tomcat.v7x.StandardHostValveEnhancerTracingHandler");
    }

    @Override
    protected Map<String, EnhancerHandler> createMethodMapping() {
        Map<String, EnhancerHandler> mapping = new HashMap<String, EnhancerHandler>(2);
        // The key matches the "throwable" method name in the pointcut. Handlers are given as
        // class-name strings, so renaming a handler class means updating the string here.
        mapping.put("throwable",
            new DefaultEnhancerHandler(
                "com.alibaba.csp.pts.plugin.tracer.tomcat.v7x.StandardHostValveEnhancerThrowableHandler"));
        return mapping;
    }

}
