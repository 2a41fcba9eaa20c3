/*
 * Starts a Spring Cloud Gateway application, with the agent attached, in a separate URL class
 * loader over target/app-libs. It first reads that loader's spring.factories reflectively to find
 * the Sentinel gateway auto-configuration listed. It then runs the gateway on a free port with two
 * routes to a local backend, loads a flow rule of count 1 on the route id limited, and expects 200
 * and then 429 there. The context class loader is switched to the application loader for the run
 * and restored afterwards.
 */
package com.example.sentinel.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/**
 * Runs with the agent (and java.net opened to it): in a Spring Cloud Gateway application, when Spring
 * reads the spring.factories, the Sentinel gateway starter adapter jar embedded in the agent joins the
 * application loader, and its auto-configuration guards the routes.
 */
class GatewayStarterPluginTest {

    /**
     * Binary name of the nested application class, which the application loader defines itself.
     */
    static final String APP = GatewayStarterPluginTest.class.getName() + "$GatewayApp";

    @Test
    @SuppressWarnings("unchecked")
    void gatewayStarterAdapterGuardsTheRoutes() throws Exception {
        URLClassLoader app = applicationLoader();
        Class<?> loader = app.loadClass("org.springframework.core.io.support.SpringFactoriesLoader");
        AgentTestSupport.awaitWoven(loader.getName());
        // loadSpringFactories is private, hence setAccessible; it is called with the application
        // loader so that loader's factory files are read.
        Method load = loader.getDeclaredMethod("loadSpringFactories", ClassLoader.class);
        load.setAccessible(true);
        Map<String, List<String>> factories = (Map<String, List<String>>) load.invoke(null, app);
        assertTrue(factories.get("org.springframework.boot.autoconfigure.EnableAutoConfiguration")
            .contains("com.alibaba.csp.ahas.sentinel.gateway.sc.SentinelGatewayAutoConfiguration"));

        HttpServer backend = AgentTestSupport.httpServer("/", exchange -> AgentTestSupport.answer(exchange, "hello"));
        int port = AgentTestSupport.freePort();
        String backendUri = "http://127.0.0.1:" + backend.getAddress().getPort();
        ClassLoader testLoader = Thread.currentThread().getContextClassLoader();
        // Code that uses the thread's context loader during startup then sees the application's
        // jars; the test loader is restored in finally.
        Thread.currentThread().setContextClassLoader(app);
        // The builder and the application class both come from the application loader, so the run
        // uses that loader's Spring classes, not the test's.
        Object builder = app.loadClass("org.springframework.boot.builder.SpringApplicationBuilder")
            .getConstructor(Class[].class).newInstance((Object) new Class<?>[] {app.loadClass(APP)});
        // run returns the application context, which is closable, so try-with-resources shuts the
        // gateway down. Route limited forwards /limited and route open forwards /open, both to the
        // backend.
        try (AutoCloseable gateway = (AutoCloseable) builder.getClass().getMethod("run", String[].class).invoke(builder,
            (Object) new String[] {"--server.port=" + port, "--spring.main.banner-mode=off",
                "--spring.cloud.gateway.routes[0].id=limited", "--spring.cloud.gateway.routes[0].uri=" + backendUri,
                "--spring.cloud.gateway.routes[0].predicates[0]=Path=/limited",
                "--spring.cloud.gateway.routes[1].id=open", "--spring.cloud.gateway.routes[1].uri=" + backendUri,
                "--spring.cloud.gateway.routes[1].predicates[0]=Path=/open"})) {
            assertEquals(200, status(port, "/open")); // warms the gateway through the unguarded route
            // The rule's resource is the route id; a count of 1 lets the first request through
            // each second.
            FlowRuleManager.loadRules(Collections.singletonList(new FlowRule("limited").setCount(1)));
            assertEquals(200, status(port, "/limited"));
            // The second request within the same second is refused with 429, Too Many Requests.
            assertEquals(429, status(port, "/limited"));
        } finally {
            Thread.currentThread().setContextClassLoader(testLoader);
            backend.stop(0);
        }
    }

    /** The application's loader over its jars (target/app-libs); it defines the application class itself. */
    static URLClassLoader applicationLoader() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (File jar : new File("target/app-libs").listFiles()) {
            urls.add(jar.toURI().toURL());
        }
        urls.add(new File("target/test-classes").toURI().toURL());
        // The parent is the system loader, so classes not in these jars still come from there.
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Holding the class-loading lock keeps two threads from defining APP at once.
                synchronized (getClassLoadingLock(name)) {
                    // APP is defined here rather than by the parent, so its
                    // @EnableAutoConfiguration resolves against the application's Spring jars;
                    // findLoadedClass keeps a second lookup from defining it twice.
                    if (APP.equals(name)) {
                        Class<?> loaded = findLoadedClass(name);
                        return loaded != null ? loaded : findClass(name);
                    }
                    return super.loadClass(name, resolve);
                }
            }
        };
    }

    private static int status(int port, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try {
            // Only the status code is read; disconnect releases the connection either way.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @EnableAutoConfiguration
    static class GatewayApp {
    }
}
