package com.example.sentinel.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent (and java.net opened to it): when Spring reads the spring.factories of an
 * application loader, the Sentinel starter adapter jar embedded in the agent (here on the test class
 * path under plugins/sentinel) joins that loader, so its auto-configurations are found. The test class
 * path holds sentinel-core, as an application with the starters does, beside the agent's copy.
 */
class StarterPluginTest {

    static final String AUTO_CONFIGURATION = "org.springframework.boot.autoconfigure.EnableAutoConfiguration";

    /** Spring's factories as an application of the jars in target/app-libs sees them. */
    @SuppressWarnings("unchecked")
    static Map<String, List<String>> springFactories() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (File jar : new File("target/app-libs").listFiles()) {
            urls.add(jar.toURI().toURL());
        }
        URLClassLoader app = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader());
        Class<?> loader = app.loadClass("org.springframework.core.io.support.SpringFactoriesLoader");
        AgentTestSupport.awaitWoven(loader.getName());
        Method load = loader.getDeclaredMethod("loadSpringFactories", ClassLoader.class);
        load.setAccessible(true);
        return (Map<String, List<String>>) load.invoke(null, app);
    }

    @Test
    void starterAdapterJoinsTheApplication() throws Exception {
        assertTrue(springFactories().get(AUTO_CONFIGURATION).contains("com.alibaba.csp.ahas.sentinel.AhasSentinelInitConfiguration"));
    }

    @Test
    void applicationsOwnSentinelWorksBesideTheAgents() throws Exception {
        assertTrue(SphU.class.getProtectionDomain().getCodeSource().getLocation().getPath().contains("sentinel-core-"));
        assertEquals(2, Collections.list(ClassLoader.getSystemClassLoader()
            .getResources("META-INF/services/com.alibaba.csp.sentinel.slotchain.SlotChainBuilder")).size());
        FlowRuleManager.loadRules(Collections.singletonList(new FlowRule("starter-app").setCount(1)));
        SphU.entry("starter-app").exit();
        assertThrows(FlowException.class, () -> SphU.entry("starter-app"));
    }
}
