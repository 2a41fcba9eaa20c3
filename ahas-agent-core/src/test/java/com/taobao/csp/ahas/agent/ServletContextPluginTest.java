package com.taobao.csp.ahas.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.clusterbuilder.ClusterBuilderSlot;

import org.junit.jupiter.api.Test;

/**
 * This JVM runs with the agent and -Dahas.sentinel.agent.plugin.web.servlet.enabled=true: 106's
 * ServletContext plugin, found through the core's plugin managers, is woven into the container's
 * ServletContext, and its enhancer puts Sentinel's filter in front of the application.
 */
class ServletContextPluginTest {

    @Test
    void sentinelFilterGuardsTheWebApplication() throws Exception {
        ExampleApp app = new ExampleApp();
        try {
            AgentTestSupport.awaitWoven("org.apache.catalina.core.ApplicationContext");
            assertTrue(app.context.getServletContext().getFilterRegistrations().containsKey("AhasSentinelCommonFilter"));
            assertEquals("hello", app.get("/hello"));
            assertNotNull(ClusterBuilderSlot.getClusterNode("/hello"), "the request became a Sentinel resource");
        } finally {
            app.tomcat.stop();
        }
    }
}
