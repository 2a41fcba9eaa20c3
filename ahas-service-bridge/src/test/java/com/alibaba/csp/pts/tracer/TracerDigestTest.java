/*
 * Checks the JSON lines DigestFileReporter writes as spans finish: client fields set through the
 * setRpc calls, server fields taken from incoming headers, and a TracingHandler veto that keeps a
 * span open. Handler only closes spans whose creator equals its own class name, so a span opened
 * through one Handler can be closed through another instance. A handler that refuses leaves the
 * span current, and nothing is written until a handler agrees.
 */
package com.alibaba.csp.pts.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.alibaba.csp.pts.tracer.plugin.sofa.reporter.DigestFileReporter;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.io.opentracing.Span;

/**
 * Finished spans land in the trace digest under ahas.log.path, one JSON line each.
 */
class TracerDigestTest {

    @TempDir
    Path logPath;

    @BeforeEach
    void setUp() {
        // The property must be set before the first span is finished, so the digest lands in this
        // test's directory.
        System.setProperty("ahas.log.path", logPath.toString());
        SofaTraceContextHolder.getSofaTraceContext().clear();
    }

    /**
     * A missing file reads as an empty list, so no finished span means zero lines rather than an
     * error.
     */
    static List<String> digest() throws Exception {
        File file = DigestFileReporter.getDigestFile();
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
            : java.util.Collections.<String>emptyList();
    }

    @Test
    void clientSpanIsWrittenWithItsFields() throws Exception {
        ClientTracer tracer = TracerFactory.getClientTracer();
        TracingHandler handler = new Handler();
        Span span = tracer.clientSend(handler);
        // The numeric type 7 is written as rpc.type and the text as rpc.api.
        tracer.setRpcApi(span, 7, "GET /orders");
        tracer.setRpcEndpoint(span, "127.0.0.1:8080");
        tracer.setRpcParam(span, "id=1");
        tracer.clientReceived(span, "200", handler);

        List<String> lines = digest();
        assertEquals(1, lines.size());
        JSONObject line = JSON.parseObject(lines.get(0));
        assertEquals("client", line.getString("kind"));
        assertEquals(7, line.getIntValue("rpc.type"));
        assertEquals("GET /orders", line.getString("rpc.api"));
        assertEquals("127.0.0.1:8080", line.getString("rpc.endpoint"));
        assertEquals("id=1", line.getString("rpc.param"));
        assertEquals("200", line.getString("rpc.result.code"));
        assertEquals(tracer.getTraceId(span), line.getString("traceId"));
        // A root client span gets span id 0, and closing it leaves no current span.
        assertEquals("0", line.getString("spanId"));
        assertNull(tracer.currentSpan());
    }

    @Test
    void serverSpanIsWrittenWithParentAppAndMarker() throws Exception {
        ServerTracer tracer = TracerFactory.getServerTracer();
        Map<String, String> headers = new HashMap<String, String>();
        // The trace id key is lower case and the others are mixed case, and all of them are read.
        headers.put("x-pts-traceid", "trace-1");
        headers.put("X-PTS-SpanId", "0.2");
        headers.put("X-PTS-Test", "1");
        headers.put("X-PTS-App", "caller");
        Span span = tracer.serverReceived(tracer.extractFromHeaders(headers), new Handler());
        tracer.setRpcApi(span, 8, "/pay");
        // The caller's application name is taken from the X-PTS-App header.
        tracer.setClientApp(span, headers);
        tracer.setRpcException(span, new IllegalStateException("boom"));
        // The handler is null here, and the span is still closed and written.
        tracer.serverSend(span, "500", null);

        JSONObject line = JSON.parseObject(digest().get(0));
        assertEquals("server", line.getString("kind"));
        assertEquals("trace-1", line.getString("traceId"));
        assertEquals("0.2", line.getString("parentId"));
        // The server span id is the incoming span id with a child index added, so 0.2 becomes
        // 0.2.1, and the incoming id becomes its parentId.
        assertEquals("0.2.1", line.getString("spanId"));
        assertEquals("1", line.getString("test"));
        assertEquals("caller", line.getString("client.app"));
        assertEquals("boom", line.getString("rpc.error.message"));
        assertEquals("500", line.getString("rpc.result.code"));
    }

    @Test
    void handlerThatRefusesTheCreatorLeavesTheSpanOpen() throws Exception {
        ClientTracer tracer = TracerFactory.getClientTracer();
        Span span = tracer.clientSend(new Handler());
        // This handler refuses every creator, so the span stays open and current and no line is
        // written.
        tracer.clientReceived(span, "200", (s, creator) -> false);
        assertFalse(digest().size() > 0);
        assertEquals(span, tracer.currentSpan());
        // A Handler instance accepts the creator, so the same span is closed and written once.
        tracer.clientReceived(span, "200", new Handler());
        assertEquals(1, digest().size());
    }

    /**
     * canClose compares the creator with this class's name, so it only accepts spans opened
     * through a Handler.
     */
    static class Handler implements TracingHandler {
        @Override
        public boolean canClose(Span span, String creator) {
            return getClass().getName().equals(creator);
        }
    }
}
