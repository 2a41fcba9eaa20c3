/*
 * Runs EnhancerMockHandler.beforeAdvice for calls of quote, each mocked by a rule that start loads
 * into MockConfigManager, with a local HTTP server answering the remote rules. The helper mock
 * builds the InvokeEvent, binds the named rule to the request and returns the
 * InterruptProcessException that carries a mocked result, or null when the call goes on. Outside a
 * load-test trace nothing is interrupted; inside one, marked by a server span extracted from an
 * X-PTS-Test header, each rule ends the call with its body or error. The second test reads the
 * digest file to check that each mock is reported as a client span.
 */
package com.alibaba.csp.pts.plugin.common.mock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.mock.provider.ClientMockRequest;
import com.alibaba.csp.pts.plugin.common.mock.provider.MockRequest;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.plugin.sofa.reporter.DigestFileReporter;
import com.sun.net.httpserver.HttpServer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.aop.plugin.JavaMethod;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;

/**
 * Load-test calls end with the mock of their rule: the providers are found through their SPI entry,
 * a fixed body is parsed into the return type, a remote body is fetched with the evaluated
 * parameters.
 */
class EnhancerMockHandlerTest {

    /**
     * Answers the remote rules; bound to a free loopback port, started before all tests and
     * stopped after them.
     */
    private static HttpServer server;

    /** The mocked application method. */
    public Map<String, Integer> quote(long id) {
        // The body is not called by these tests; only its reflected Method is handed to the
        // handler.
        return null;
    }

    @BeforeAll
    static void start(@TempDir Path logs) throws Exception {
        // Set before the first tracer call in this class, so the digest file read by the second
        // test is written under the temporary directory.
        System.setProperty("ahas.log.path", logs.toString());
        // Port 0 lets the system pick a free port; the real port is read back from getAddress when
        // the remote rule is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Turns the query into a JSON object: id=7 gives {"id":7}, which the tests compare
            // with the map {id=7}.
            byte[] body = ("{\"" + query.replace("=", "\":") + "}").getBytes(StandardCharsets.UTF_8);
            // A query starting with id=0 is answered with status 500, which drives the failing
            // rule; the body is written either way.
            exchange.sendResponseHeaders(query.startsWith("id=0") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Type 2 sends the call to /q on the local server with parameter id set from $params[0],
        // the first argument, so mock("remote", 7) requests /q?id=7.
        String remote = "{'type': 2, 'mockApiAddr': 'http://127.0.0.1:" + server.getAddress().getPort()
            + "/q', 'parameters': {'id': '$params[0]'}}";
        // Four rules keyed by method name: fixed returns the body {"a":1} as a Map, blocked sets
        // throwException, remote and failing share the remote rule. Single quotes become double
        // quotes only after the Java string is built, so the escaped quotes inside returnBody stay
        // escaped JSON.
        MockConfigManager.prepare(JSON.parseObject(("{'method': ["
            + "{'methodName': 'fixed', 'returnType': 'java.util.Map', 'returnValueRule': {'type': 1, 'returnBody': '{\\\"a\\\":1}'}},"
            + "{'methodName': 'blocked', 'returnValueRule': {'type': 1, 'throwException': true}},"
            + "{'methodName': 'remote', 'returnType': 'java.util.Map', 'returnValueRule': " + remote + "},"
            + "{'methodName': 'failing', 'returnType': 'java.util.Map', 'returnValueRule': " + remote + "}]}").replace('\'', '"')))
            .run();
    }

    @AfterAll
    static void stop() {
        // Delay 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** Runs the advice of a call of quote(id) mocked by the named rule; returns the interrupt or null. */
    private static InterruptProcessException mock(String rule, long id) throws Exception {
        // The event id carries the rule name; createRequest below looks the rule up by that same
        // name.
        InvokeEvent event = new InvokeEvent();
        event.setId(rule);
        event.setClassLoader(EnhancerMockHandlerTest.class.getClassLoader());
        // The boxed long that $params[0] of the remote rule reads.
        event.setMethodArgs(new Object[] {id});
        JavaMethod method = new JavaMethod();
        method.setMethod(EnhancerMockHandlerTest.class.getMethod("quote", long.class));
        event.setJavaMethod(method);
        // Overrides createRequest so the request carries the first rule configured under that
        // method name, typed as a JAVA_METHOD call.
        EnhancerMockHandler handler = new EnhancerMockHandler() {
            @Override
            protected MockRequest createRequest(InvokeEvent e) {
                return new ClientMockRequest(e, RpcTypes.JAVA_METHOD, rule,
                    MockConfigManager.getMethodConfigHolder().getMockRules(rule).get(0));
            }
        };
        // A normal return means the real method would run; a mock arrives as a thrown
        // InterruptProcessException whose state and response the tests inspect.
        try {
            handler.beforeAdvice(event);
            return null;
        } catch (InterruptProcessException e) {
            return e;
        }
    }

    @Test
    void loadTestCallsEndWithTheMockOfTheirRule() throws Exception {
        // Without a load-test trace context the call is not mocked, so no interrupt comes back.
        assertNull(mock("fixed", 1));
        // Marks this thread as load-test traffic by receiving a server span from headers carrying
        // the REDIRECT test flag.
        TracerFactory.getServerTracer().serverReceived(TracerFactory.getServerTracer().extractFromHeaders(
            Collections.singletonMap("X-PTS-Test", TestBagEnum.REDIRECT.getValue())), EmptyTracingHandler.getInstance());
        try {
            InterruptProcessException fixed = mock("fixed", 1);
            // The fixed rule returns at once, with its body parsed into the map {a=1}.
            assertEquals(InterruptProcessException.State.RETURN_IMMEDIATELY, fixed.getState());
            assertEquals(Collections.singletonMap("a", 1), fixed.getResponse());
            // With throwException the response is a PtsBlockException instead of a value.
            assertTrue(mock("blocked", 1).getResponse() instanceof PtsBlockException);
            // Ids 7 and 8 give different bodies, so the parameter is evaluated on every call.
            assertEquals(Collections.singletonMap("id", 7), mock("remote", 7).getResponse());
            assertEquals(Collections.singletonMap("id", 8), mock("remote", 8).getResponse());
            InterruptProcessException failing = mock("failing", 0);
            // Id 0 hits the 500 branch of the server; the failure comes back as THROWS_IMMEDIATELY
            // with a response whose text holds statusCode=500.
            assertEquals(InterruptProcessException.State.THROWS_IMMEDIATELY, failing.getState());
            assertTrue(String.valueOf(failing.getResponse()).contains("statusCode=500"), String.valueOf(failing.getResponse()));
        } finally {
            // Clears the trace context so later tests on this thread are not treated as load-test
            // traffic.
            SofaTraceContextHolder.getSofaTraceContext().clear();
        }
    }

    @Test
    void eachMockIsAClientSpanOfItsRule() throws Exception {
        TracerFactory.getServerTracer().serverReceived(TracerFactory.getServerTracer().extractFromHeaders(
            Collections.singletonMap("X-PTS-Test", TestBagEnum.REDIRECT.getValue())), EmptyTracingHandler.getInstance());
        try {
            // Called only to write their digest lines; their results are not checked here.
            mock("fixed", 2);
            mock("blocked", 2);
        } finally {
            SofaTraceContextHolder.getSofaTraceContext().clear();
        }
        // The file may also hold spans from the other test, so the patterns below match anywhere
        // in it.
        String digest = new String(Files.readAllBytes(DigestFileReporter.getDigestFile().toPath()), StandardCharsets.UTF_8);
        // Each %s is filled per rule; [^\n]* keeps all fields on one digest line, so kind, api,
        // result code, rpc.type 21 and mock.rpc.type 20 must belong to the same span and appear in
        // this order.
        String mock = "\"kind\":\"client\"[^\\n]*\"rpc.api\":\"%s\"[^\\n]*\"rpc.result.code\":\"%s\"[^\\n]*"
            + "\"rpc.type\":21[^\\n]*\"mock.rpc.type\":20";
        assertTrue(digest.matches("(?s).*" + String.format(mock, "fixed", 200) + ".*"), digest);
        // blocked is recorded with result code 500, while fixed above is recorded with 200.
        assertTrue(digest.matches("(?s).*" + String.format(mock, "blocked", 500) + ".*"), digest);
    }
}
