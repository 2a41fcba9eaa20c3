/*
 * Checks Sentinel's Zuul integration in two ways. The first test initializes Spring Cloud Netflix
 * Zuul's filters and checks that Sentinel's pre filter is registered. It then runs requests
 * through the pre and post filter phases: with one pass per second on the route id, the first
 * demo-route request leaves no status and the second gets 429. The second test calls the default
 * block handler directly against a recording response proxy and checks status, JSON body and
 * content type.
 */
package com.example.sentinel.zuul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.adapter.gateway.zuul.fallback.DefaultZuulBlockHandler;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.netflix.zuul.FilterLoader;
import com.netflix.zuul.FilterProcessor;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.filters.FilterRegistry;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.netflix.zuul.ZuulFilterInitializer;
import org.springframework.cloud.netflix.zuul.metrics.EmptyCounterFactory;
import org.springframework.cloud.netflix.zuul.metrics.EmptyTracerFactory;

/**
 * Runs with the agent: Spring Cloud Netflix Zuul registers Sentinel's filters along with its own; a
 * routed request is the resource of its route id, and a blocked one is answered 429 by the filter.
 * The agent's own block handler answers a request blocked by a gateway rule with a 429 JSON body.
 */
class ZuulPluginTest {

    @Test
    void secondRequestOfTheRouteIsRefused() throws Exception {
        // The route id is the resource, limited to one pass per second.
        FlowRuleManager.loadRules(Collections.singletonList(new FlowRule("demo-route").setCount(1)));
        // contextInitialized loads Zuul's filters into the shared FilterRegistry, where the
        // Sentinel filter is looked up next.
        new ZuulFilterInitializer(new HashMap<>(), new EmptyCounterFactory(), new EmptyTracerFactory(),
            FilterLoader.getInstance(), FilterRegistry.instance()).contextInitialized();
        AgentTestSupport.awaitWoven(ZuulFilterInitializer.class.getName());
        assertTrue(FilterRegistry.instance().get("sentinelZuulPreFilter") != null);
        // A request on a route with no rule runs the whole filter chain once before the counted
        // demo-route requests.
        route("warm-up-route");
        // containsKey looks in the context map. A missing status key means the filters let the
        // first demo-route request through.
        assertFalse(route("demo-route").containsKey("responseStatusCode"));
        // The immediate second request on the route exceeds the limit and the filter sets 429 on
        // the context.
        assertEquals(429, route("demo-route").getResponseStatusCode());
    }

    /**
     * Runs one request through the pre and post phases with its own RequestContext and returns
     * that context for inspection.
     */
    private static RequestContext route(String routeId) throws Exception {
        RequestContext context = new RequestContext();
        // Zuul filters read the thread's current context, so the new one must be installed before
        // the phases run.
        RequestContext.testSetCurrentContext(context);
        // The proxy key carries the route id that the resource is named after.
        context.set("proxy", routeId);
        // A response proxy that answers every call with null, enough for filters that set status
        // or headers on it.
        context.setResponse((HttpServletResponse) Proxy.newProxyInstance(ZuulPluginTest.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> null));
        FilterProcessor.getInstance().preRoute();
        FilterProcessor.getInstance().postRoute();
        return context;
    }

    @Test
    void defaultBlockHandlerAnswers429Json() throws Exception {
        RequestContext context = new RequestContext();
        Map<String, Object> set = new HashMap<>();
        // This proxy records the first argument of each call under its method name, so the content
        // type the handler sets can be checked.
        context.setResponse((HttpServletResponse) Proxy.newProxyInstance(ZuulPluginTest.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> set.put(method.getName(), args[0])));
        // The route name passed here is expected to appear in the response body.
        new DefaultZuulBlockHandler().doHandle(context, "demo-route", new FlowException("default"));
        // Status and body are read from the RequestContext, while the content type comes from the
        // recording response.
        assertEquals(429, context.getResponseStatusCode());
        assertTrue(context.getResponseBody().contains("Blocked by Sentinel: FlowException")
            && context.getResponseBody().contains("demo-route"), context.getResponseBody());
        assertEquals("application/json", set.get("setContentType"));
    }
}
