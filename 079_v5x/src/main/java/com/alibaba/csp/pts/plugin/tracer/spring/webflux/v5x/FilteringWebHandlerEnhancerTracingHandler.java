/*
 * Advice that runs before each FilteringWebHandler constructor call selected by the pointcut. It
 * rewrites the constructor's filter-list argument so that WebFluxTracingWebFilter comes first. It
 * adds the filter only if the list does not already contain one.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.webflux.v5x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.server.WebFilter;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class FilteringWebHandlerEnhancerTracingHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilteringWebHandlerEnhancerTracingHandler.class);

    /**
     * A single filter instance per handler, shared by every constructor call this handler advises.
     */
    private WebFluxTracingWebFilter tracingFilter = new WebFluxTracingWebFilter();

    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) {
        Object[] args = invokeEvent.getMethodArgs();
        // Index 1 is the List parameter of the matched (WebHandler, List) constructor; a null list
        // is treated as empty.
        List<WebFilter> filters = (List<WebFilter>) args[1];
        boolean isFound = false;
        if (filters != null) {
            for (WebFilter filter : filters) {
                if (filter instanceof WebFluxTracingWebFilter) {
                    isFound = true;
                }
            }
        }

        // A new list is built rather than the original being modified, so the tracing filter can
        // be placed at index 0 ahead of the existing filters, in their original order.
        List<WebFilter> newFilters = new ArrayList<WebFilter>();
        if (!isFound) {
            newFilters.add(tracingFilter);
            LOGGER.info("webflux {} added.", tracingFilter.getClass().getName());
        }
        if (filters != null) {
            newFilters.addAll(filters);
        }

        // Replacing the argument array entry before the call is what makes the constructor receive
        // the extended list; for a null input the result holds only the tracing filter.
        args[1] = newFilters;
    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object result) {

    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {

    }
}
