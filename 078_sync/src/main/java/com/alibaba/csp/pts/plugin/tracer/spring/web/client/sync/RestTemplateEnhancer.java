/*
 * Builds the routing table that DispatchEnhancer uses to pick a handler by the intercepted
 * method's name. Handlers are named by fully qualified class name and wrapped in
 * DefaultEnhancerHandler.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DispatchEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * RestTemplateEnhancer.java 按方法名分发到对应的 handler
 *
 */
public class RestTemplateEnhancer extends DispatchEnhancer {

    @Override
    protected Map<String, EnhancerHandler> createMethodMapping() {
        // The keys must match the method names selected by RestTemplatePointcut, so a method added
        // there also needs an entry here.
        Map<String, EnhancerHandler> methodMapping = new HashMap<String, EnhancerHandler>(3);

        // doExecute is routed to the handler that opens the client span before the call and closes
        // it afterwards.
        methodMapping.put("doExecute", new DefaultEnhancerHandler(
                "com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync.RestTemplateEnhancerExecuteHandler"));
        // handleResponse is routed to the handler that records the response status on the span
        // that is already open.
        methodMapping.put("handleResponse", new DefaultEnhancerHandler(
                "com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync.RestTemplateEnhancerResponseHandler"));

        return methodMapping;
    }
}
