/*
 * Checks that the agent's method mock answers calls on Inventory for load-test traffic and leaves
 * normal calls alone. The rules file is loaded, its mock address is rewritten to a local HTTP
 * server, and the rules are applied. The test then waits until Inventory is woven, runs both
 * methods as load-test traffic, and checks the results and the call counter.
 */
package com.alibaba.csp.pts.demo.method;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached and the rules of src/test/resources/pts-method.json given at start
 * (the pointcut takes its classes and methods from the rules present then).
 */
class MethodMockAspectPluginTest {

    static class Inventory {
        /**
         * Counts every run of a real method body; the test reads it to prove the mocks kept both
         * bodies from running.
         */
        final AtomicInteger calls = new AtomicInteger();

        boolean reserve(long id) {
            calls.incrementAndGet();
            return false;
        }

        String price(String sku) {
            calls.incrementAndGet();
            return "real";
        }
    }

    @Test
    void testTrafficGetsTheFixedAndTheRemoteMockValue() throws Exception {
        HttpServer mockServer = AgentTestSupport.httpServer("/price", exchange -> AgentTestSupport.answer(exchange, "mocked-price"));
        String rules = new String(Files.readAllBytes(Paths.get("src/test/resources/pts-method.json")), StandardCharsets.UTF_8)
            .replace("http://127.0.0.1:1/", "http://127.0.0.1:" + mockServer.getAddress().getPort() + "/price");
        AgentTestSupport.applyRules(rules);
        Inventory inventory = new Inventory();
        // Waits for weaving first, since calls made on a class that is not yet woven would run the
        // real bodies.
        AgentTestSupport.awaitWoven(Inventory.class.getName());
        Span span = AgentTestSupport.markTestTraffic();
        try {
            assertTrue(inventory.reserve(1L));
            assertEquals("mocked-price", inventory.price("sku"));
            assertEquals(0, inventory.calls.get(), "the real method saw nothing");
        } finally {
            AgentTestSupport.endTestTraffic(span);
            mockServer.stop(0);
        }
        // After endTestTraffic the real body runs again: reserve returns its own false and the
        // counter goes from 0 to 1.
        assertFalse(inventory.reserve(1L));
        assertEquals(1, inventory.calls.get());
    }
}
