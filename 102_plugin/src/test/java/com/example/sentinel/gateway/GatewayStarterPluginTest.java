package com.example.sentinel.gateway;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent (and java.net opened to it): in a Spring Cloud Gateway application, when Spring
 * reads the spring.factories, the Sentinel gateway starter adapter jar embedded in the agent (here on
 * the test class path under plugins/sentinel) joins the application loader.
 */
class GatewayStarterPluginTest {

    @Test
    @SuppressWarnings("unchecked")
    void gatewayStarterAdapterJoinsTheApplication() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (File jar : new File("target/app-libs").listFiles()) {
            urls.add(jar.toURI().toURL());
        }
        URLClassLoader app = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader());
        Class<?> loader = app.loadClass("org.springframework.core.io.support.SpringFactoriesLoader");
        AgentTestSupport.awaitWoven(loader.getName());
        Method load = loader.getDeclaredMethod("loadSpringFactories", ClassLoader.class);
        load.setAccessible(true);
        Map<String, List<String>> factories = (Map<String, List<String>>) load.invoke(null, app);
        assertTrue(factories.get("org.springframework.boot.autoconfigure.EnableAutoConfiguration")
            .contains("com.alibaba.csp.ahas.sentinel.gateway.sc.SentinelGatewayAutoConfiguration"));
    }
}
