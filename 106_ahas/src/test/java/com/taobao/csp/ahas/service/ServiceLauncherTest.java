/*
 * Tests service start-up against a local gateway stub, which the services reach through the
 * ahas.gateway.address property set before any test runs. The four tests run in a fixed order and
 * share state: the static gateway, the probe services' EVENTS list, and the services left running
 * by the second test. The first test makes a probe panic and checks that start-up stops and
 * everything already started is destroyed. The second starts everything for real, and the later
 * tests check traffic and command handling on that running set.
 */
package com.taobao.csp.ahas.service;

import com.taobao.csp.ahas.service.api.transport.TransportService;
import com.taobao.csp.ahas.service.api.util.SpiBeanFactory;
import com.taobao.csp.ahas.service.bridge.exception.PanicException;
import com.taobao.csp.ahas.stub.agw.AgwGatewayStub;
import com.taobao.csp.ahas.transport.api.AgwRequestHandler;
import com.taobao.csp.ahas.transport.api.Request;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ServiceLauncher.init() against the gateway stand-in; the services find it through
 * ahas.gateway.address.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceLauncherTest {

    /**
     * A static temp directory, shared by all tests; ahas.log.path points at it so the log service
     * reads the file written in startGateway.
     */
    @TempDir
    static Path logPath;

    private static AgwGatewayStub gateway;

    @BeforeAll
    static void startGateway() throws Exception {
        // The address property below is built from getPort, so it names whichever port this stub
        // actually listens on.
        gateway = new AgwGatewayStub(0);
        // The probe services are handed the stub before any init, so they can look at what it has
        // received when they start.
        ProbeServices.gateway = gateway;
        // These properties must be set before the first call to ServiceLauncher.init in test 1,
        // because the services read them during start-up.
        System.setProperty("ahas.gateway.address", "127.0.0.1:" + gateway.getPort());
        System.setProperty("project.name", "launcher-test");
        System.setProperty("ahas.log.path", logPath.toString());
        Files.createDirectories(logPath.resolve("ahas"));
        // Test 3 expects the msgs of the first log batch to begin with exactly these two lines, in
        // this order.
        Files.write(logPath.resolve("ahas/ahas-agent.log"), Arrays.asList("agent started", "plugins loaded"));
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    /**
     * This test must run first: it clears EVENTS at the end so that test 2 compares only the
     * events of its own init.
     */
    @Test
    @Order(1)
    void panicStopsStartupAndDestroysTheOthers() {
        System.setProperty("probe.panic", "true");
        try {
            assertThrows(PanicException.class, ServiceLauncher::init);
        } finally {
            // The property is cleared in finally, even when the assertion fails, so test 2's init
            // runs without the panic.
            System.clearProperty("probe.panic");
        }
        // Both probes of the first phase start, and then both are destroyed in their start order,
        // the panicking one included.
        assertEquals(Arrays.asList("start calm []", "start panic []", "destroy calm", "destroy panic"),
            ProbeServices.EVENTS);
        // An empty result for every kind means nothing reached the gateway, which the message
        // reads as no second-phase service having started.
        assertTrue(gateway.received(null).isEmpty(), "no service of the second phase started");
        ProbeServices.EVENTS.clear();
    }

    @Test
    @Order(2)
    void initStartsServicesInOrder() throws Exception {
        ServiceLauncher.init();
        // client info (4) registers and transport (8) connects between the probes at 2 and 12
        assertEquals(Arrays.asList("start calm []", "start panic []", "start early []",
            "start late [register, connect]"), ProbeServices.EVENTS);
        // The first register record carries the app name taken from the project.name property set
        // in startGateway.
        Map<String, Object> registration = gateway.received("register").get(0);
        assertEquals("launcher-test", params(registration).get("app"));
        assertEquals("SENTINEL", params(gateway.received("connect").get(0)).get("product"));
    }

    @Test
    @Order(3)
    void heartbeatAndLogBatchArrive() throws Exception {
        // The heartbeat is awaited for up to 8 s; its aid is expected to be built from the
        // product, as in aid-SENTINEL-….
        Map<String, Object> heartbeat = awaitFirst("heartbeat", null, 8000);
        assertEquals("SENTINEL", params(heartbeat).get("product"));
        assertTrue(params(heartbeat).get("aid").startsWith("aid-SENTINEL-"));

        // Up to 15 s are allowed here. The record is matched on its path, because other invoke
        // records may reach the gateway too.
        Map<String, Object> batch = awaitFirst("invoke", "/agw/invoke/data-process/java-agent-log", 15000);
        assertTrue(params(batch).get("msgs").startsWith("[\"agent started\",\"plugins loaded\""),
            params(batch).get("msgs"));
    }

    @Test
    @Order(4)
    void registeredHandlerAnswersCommand() throws Exception {
        // The transport is the one started by test 2's init; this handler is registered on it
        // while it is running.
        TransportService transport = SpiBeanFactory.getInstance(TransportService.class);
        transport.registerHandler("test.echo", new AgwRequestHandler<String>() {
            @Override
            public String handle(Request request) {
                return "echo " + request.getParam("text");
            }
        });
        // putCommand returns the command id that awaitAnswer waits on for up to 10 s; data must be
        // the handler's return, "echo " plus the text param "hi".
        String id = gateway.putCommand("test.echo", null, Collections.singletonMap("text", "hi"));
        Map<String, Object> answer = gateway.awaitAnswer(id, 10000);
        assertEquals(Boolean.TRUE, answer.get("success"));
        assertEquals("echo hi", answer.get("data"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> params(Map<String, Object> record) {
        return (Map<String, String>)record.get("params");
    }

    /**
     * Polls the gateway every 100 ms and returns the first record of the kind whose path equals
     * path; a null path accepts any record. Records are checked before the deadline test, so a
     * record present on the last poll is still returned.
     */
    private static Map<String, Object> awaitFirst(String kind, String path, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<Map<String, Object>> records = gateway.received(kind);
            for (Map<String, Object> record : records) {
                if (path == null || path.equals(record.get("path"))) {
                    return record;
                }
            }
            // Once the deadline has passed, this assertion fails the test with the kind and the
            // timeout, ending the loop.
            assertTrue(System.currentTimeMillis() < end, "no " + kind + " within " + timeoutMs + " ms");
            Thread.sleep(100);
        }
    }
}
