/*
 * Advice for the intercepted getHeadersFilters call that puts the tracing request and response
 * filters into the list it returns. Only the after-advice does work, and every event is accepted.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.cloud.gateway.v2x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;

import org.springframework.cloud.gateway.filter.headers.HttpHeadersFilter;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class NettyRoutingFilterEnhancerTracingHandler implements EnhancerHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(NettyRoutingFilterEnhancerTracingHandler.class);
    /**
     * Both filters live per handler and are reused, so the contains checks stop repeated calls on
     * the same list from adding them twice.
     */
    private RequestHttpHeadersFilter requestFilter = new RequestHttpHeadersFilter();
    private ResponseHttpHeadersFilter responseFilter = new ResponseHttpHeadersFilter();

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        if (returnValue == null) {
            LOGGER.error("{}#{} return null.", event.getClassName(), event.getMethodName());
            return;
        }
        // The returned list is changed in place, so it must be mutable.
        List<HttpHeadersFilter> filters = (List<HttpHeadersFilter>) returnValue;
        if (!filters.contains(responseFilter)) {
            LOGGER.info("{} added.", ResponseHttpHeadersFilter.class.getName());
            // The response filter goes to the front of the list and the request filter to the end,
            // so the request filter comes after the filters already present.
            filters.add(0, responseFilter);
        }
        if (!filters.contains(requestFilter)) {
            LOGGER.info("{} added.", RequestHttpHeadersFilter.class.getName());
            filters.add(requestFilter);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }
}
