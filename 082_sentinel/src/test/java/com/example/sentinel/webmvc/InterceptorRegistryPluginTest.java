/*
 * Checks that Sentinel's interceptor, added by the agent to Spring MVC's interceptor registry,
 * limits requests by the matched path pattern. A flow rule allows /hello one pass per second. The
 * annotated App is refreshed in a web context and driven through MockMvc, and the second of two
 * back-to-back requests must fail with a NestedServletException whose cause is the FlowException.
 */
package com.example.sentinel.webmvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.util.NestedServletException;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Runs with the agent: a Spring MVC application gets Sentinel's web interceptor first in its chain, whose
 * resource is the matched path pattern. Its default configuration has no block handler, so a blocked
 * request fails with the FlowException.
 */
class InterceptorRegistryPluginTest {

    /**
     * One class serves as configuration, MVC switch and controller, so registering it alone yields
     * the /hello handler.
     */
    @Configuration
    @EnableWebMvc
    @RestController
    static class App {
        @GetMapping("/hello")
        String hello() {
            return "hello";
        }
    }

    @Test
    void secondRequestIsRefused() throws Exception {
        // FlowRule's default grade is QPS, so a count of 1 lets one request pass per second and
        // blocks a second one within the same second.
        FlowRuleManager.loadRules(Collections.singletonList(new FlowRule("/hello").setCount(1)));
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(App.class);
        context.setServletContext(new MockServletContext());
        // refresh builds the MVC configuration, including the InterceptorRegistry the test waits
        // on next.
        context.refresh();
        // Requests are sent only after InterceptorRegistry is woven, so the Sentinel interceptor
        // is in the chain.
        AgentTestSupport.awaitWoven("org.springframework.web.servlet.config.annotation.InterceptorRegistry");
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        assertEquals("hello", mvc.perform(get("/hello")).andReturn().getResponse().getContentAsString());
        // With no block handler, the FlowException leaves the interceptor chain and MockMvc
        // rethrows it wrapped in NestedServletException.
        NestedServletException e = assertThrows(NestedServletException.class, () -> mvc.perform(get("/hello")));
        assertTrue(e.getCause() instanceof FlowException);
        context.close();
    }
}
