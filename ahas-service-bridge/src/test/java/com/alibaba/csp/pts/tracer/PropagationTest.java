/*
 * Exercises the TracerFactory client and server tracers on top of the SOFA context holder. A
 * server span opened from load-test headers becomes the current span, and client spans opened
 * under it are its children. Their context is written into headers in one of two PtsFormat
 * carriers and read back on a cleared holder, as a remote side would. Further tests check that a
 * captured AsyncTraceContext makes the span current on a pool thread and then removes it, and that
 * a false sampling flag travels downstream and strips parameters from the digest. The holder is
 * per thread, so each test clears it before starting.
 */
package com.alibaba.csp.pts.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContext;
import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContextSupport;
import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsFormat;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;

/**
 * The context travels through both carriers and across threads; the load-test marker and the
 * sampling decision travel with it.
 */
class PropagationTest {

    private final ClientTracer client = TracerFactory.getClientTracer();
    private final ServerTracer server = TracerFactory.getServerTracer();

    /**
     * The digest is written under this directory, which setUp publishes as ahas.log.path before
     * any span is finished.
     */
    @TempDir
    Path logPath;

    @BeforeEach
    void setUp() {
        System.setProperty("ahas.log.path", logPath.toString());
        SofaTraceContextHolder.getSofaTraceContext().clear();
    }

    /** A request of the load-test engine: only the marker header, maybe the sampling flag. */
    private Span enter(String sampled) {
        Map<String, String> headers = new java.util.HashMap<String, String>();
        // The marker alone, with no trace or span id, is enough to open a server span that carries
        // the redirect test bag.
        headers.put("X-PTS-Test", TestBagEnum.REDIRECT.getValue());
        if (sampled != null) {
            headers.put("X-PTS-Sampled", sampled);
        }
        // serverReceived makes the new span current, so the client spans opened afterwards become
        // its children.
        return server.serverReceived(server.extractFromHeaders(headers), EmptyTracingHandler.getInstance());
    }

    /**
     * The same round trip runs once for each carrier.
     */
    @ParameterizedTest
    @ValueSource(strings = {"PTS_HEADER", "PTS_HEADER_JSON"})
    void childOnTheFarSideOfBothCarriers(String carrier) {
        PtsFormat<Map<String, String>> format = "PTS_HEADER".equals(carrier)
            ? PtsFormat.Builtin.PTS_HEADER : PtsFormat.Builtin.PTS_HEADER_JSON;
        enter(null);
        Span clientSpan = client.clientSend(EmptyTracingHandler.getInstance());
        Map<String, String> headers = client.injectIntoHeaders(clientSpan.context(), format);
        // The JSON carrier packs the whole context into one header. The plain carrier spreads it
        // over several headers, each recognised by isTracingHeader in lower case.
        if (format == PtsFormat.Builtin.PTS_HEADER_JSON) {
            assertEquals(Collections.singleton("X-PTS-SPAN-CONTEXT-JSON"), headers.keySet());
        } else {
            for (String key : headers.keySet()) {
                assertTrue(client.isTracingHeader(key.toLowerCase()), key);
            }
        }

        // the far side: another thread of another process
        SofaTraceContextHolder.getSofaTraceContext().clear();
        // After the clear the marker is gone, so on the far side it can only come back from the
        // headers.
        assertFalse(client.hasTestBag(TestBagEnum.REDIRECT));
        Span serverSpan = server.serverReceived(server.extractFromHeaders(headers, format),
            EmptyTracingHandler.getInstance());
        SofaTracerSpan child = (SofaTracerSpan) serverSpan;
        SofaTracerSpan parent = (SofaTracerSpan) clientSpan;
        // Same trace id, and the child's parent id equals the client span's span id.
        assertEquals(parent.getSofaTracerSpanContext().getTraceId(), child.getSofaTracerSpanContext().getTraceId());
        assertEquals(parent.getSofaTracerSpanContext().getSpanId(), child.getSofaTracerSpanContext().getParentId());
        assertTrue(server.hasTestBag(TestBagEnum.REDIRECT));
        assertTrue(server.hasTestBag());
        // The marker value read from the span itself is 1.
        assertEquals("1", server.getTestBag(serverSpan));
        server.serverSend(serverSpan, "200", EmptyTracingHandler.getInstance());
        // Closing the only open span leaves the thread with no current span.
        assertNull(server.currentSpan());
    }

    /**
     * A server span opened with a null context inside the same process nests under the client
     * span. Each close restores the span that was current before it, like a stack.
     */
    @Test
    void anInProcessServerSpanHandsTheContextBackToTheCaller() {
        Span outer = enter(null);
        Span clientSpan = client.clientSend(EmptyTracingHandler.getInstance());
        Span inner = server.serverReceived(null, EmptyTracingHandler.getInstance());
        server.serverSend(inner, "200", EmptyTracingHandler.getInstance());
        assertSame(clientSpan, server.currentSpan());
        client.clientReceived(clientSpan, "200", EmptyTracingHandler.getInstance());
        assertSame(outer, server.currentSpan());
        assertTrue(server.hasTestBag(TestBagEnum.REDIRECT));
    }

    @Test
    void contextFollowsTheTaskToAnotherThread() throws Exception {
        final Span span = enter(null);
        // The capture is taken on the calling thread while the server span is current.
        final AsyncTraceContext captured = AsyncTraceContextSupport.capture();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Object[]> result = executor.submit(() -> {
                // The pool thread starts with no span, which shows the context does not leak
                // between threads by itself.
                Object before = server.currentSpan();
                AsyncTraceContextSupport.runBefore(captured);
                Object inside = server.currentSpan();
                boolean redirect = server.hasTestBag(TestBagEnum.REDIRECT);
                // runAfter clears the span again, so a pooled thread does not keep the request's
                // context for its next task.
                AsyncTraceContextSupport.runAfter(captured);
                return new Object[] {before, inside, redirect, server.currentSpan()};
            });
            Object[] seen = result.get();
            assertNull(seen[0]);
            assertSame(span, seen[1]);
            assertEquals(Boolean.TRUE, seen[2]);
            assertNull(seen[3]);
        } finally {
            executor.shutdown();
        }
        // A null context is accepted and leaves the caller's current span untouched.
        AsyncTraceContextSupport.runBefore(null);
        AsyncTraceContextSupport.runAfter(null);
        assertSame(span, server.currentSpan());
    }

    @Test
    void samplingOffRecordsNoParameters() throws Exception {
        // The sampling flag false comes in with the request and is inherited by the client span
        // opened under it.
        Span serverSpan = enter("false");
        assertFalse(server.isSampled(serverSpan));
        Span clientSpan = client.clientSend(EmptyTracingHandler.getInstance());
        assertFalse(client.isSampled(clientSpan));
        client.setRpcParam(clientSpan, "secret");
        client.setRpcBody(clientSpan, "select 1");
        client.setPointcut(clientSpan, "a.B#c");
        // The flag is passed on to downstream calls, so they skip sampling as well.
        assertEquals("false", client.injectIntoHeaders(clientSpan.context()).get("X-PTS-Sampled"));
        client.clientReceived(clientSpan, "200", EmptyTracingHandler.getInstance());

        // The only digest line is the client span, because the server span has not been finished.
        Map<?, ?> line = JSON.parseObject(TracerDigestTest.digest().get(0));
        assertEquals(Boolean.FALSE, line.get("sampled"));
        assertFalse(line.containsKey("rpc.param") || line.containsKey("rpc.body") || line.containsKey("span.pointcut"));
        // Closing the client span makes the server span current again.
        assertSame(serverSpan, client.currentSpan());
    }
}
