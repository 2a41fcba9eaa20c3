package com.taobao.csp.ahas.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.clusterbuilder.ClusterBuilderSlot;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * This JVM runs with the agent and -Dahas.sentinel.agent.plugin.web.servlet.enabled=true: 106's
 * ServletContext plugin, found through the core's plugin managers, is woven into the container's
 * ServletContext, and its enhancer puts Sentinel's filter in front of the application, without a
 * warning about Tomcat's facade of that context.
 */
class ServletContextPluginTest {

    @Test
    void sentinelFilterGuardsTheWebApplication() throws Exception {
        File agentLog = new File(AgentTestSupport.logPath(), "ahas/ahas-agent.log");
        int logged = AgentTestSupport.lines(agentLog).size();
        ExampleApp app = new ExampleApp();
        try {
            AgentTestSupport.awaitWoven("org.apache.catalina.core.ApplicationContext");
            assertTrue(app.context.getServletContext().getFilterRegistrations().containsKey("AhasSentinelCommonFilter"));
            assertEquals("hello", app.get("/hello"));
            assertNotNull(ClusterBuilderSlot.getClusterNode("/hello"), "the request became a Sentinel resource");
            List<String> lines = AgentTestSupport.lines(agentLog);
            String since = lines.subList(logged, lines.size()).toString();
            assertFalse(since.contains("Sentinel servlet filter not added"), since);
        } finally {
            app.tomcat.stop();
        }
    }
}
