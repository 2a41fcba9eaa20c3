/*
 * Tests PtsCallBack, which wraps an okhttp Callback and finishes a client span when an enqueued
 * call completes. enqueue opens a client span, gives it the HTTP api, makes the parent span
 * current again and hands the span and a creator name to the wrapper; it then waits for what the
 * application's callback received. One call goes to a local server answering 201 and one goes out
 * after the server is stopped; the digest file must then show a client span with code 201 and one
 * with code 500.
 */
package com.alibaba.csp.pts.plugin.common.okhttp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.alibaba.csp.pts.tracer.plugin.sofa.reporter.DigestFileReporter;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;

/**
 * An enqueued call whose callback is wrapped, as the okhttp mock router does for a remote mock:
 * the client span left open by the caller is closed with the HTTP code, or 500 on failure, and the
 * application's callback still gets the answer.
 */
class PtsCallBackTest {

    /** Opens the span, like the router; the wrapper closes it under this creator's name. */
    static class Router implements TracingHandler {
        /**
         * Answers false for every span and creator name, so closing is left to PtsCallBack, which
         * gets this class's name as creator.
         */
        @Override
        public boolean canClose(Span span, String creator) {
            return false;
        }
    }

    /** Enqueues a GET of url with a wrapped callback; returns what the application's callback got. */
    private static String enqueue(OkHttpClient client, String url) throws Exception {
        ClientTracer tracer = TracerFactory.getClientTracer();
        // The new client span becomes current; the cast gives access to its parent span.
        SofaTracerSpan span = (SofaTracerSpan) tracer.clientSend(new Router());
        tracer.setRpcApi(span, RpcTypes.HTTP_CLIENT, "GET " + url);
        // Makes the server span current again, as after the router returns, so the open client
        // span is held only by the wrapper.
        SofaTraceContextHolder.getSofaTraceContext().push(span.getParentSofaTracerSpan());
        CompletableFuture<String> answer = new CompletableFuture<String>();
        // PtsCallBack gets the span and Router's class name and forwards the response or the
        // failure to the inner callback.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new PtsCallBack(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer.complete("failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body shows that the application still receives the payload through
                // the wrapper.
                answer.complete(response.body().string());
            }
        }, span, Router.class.getName()));
        // Bounded wait, so a callback that never fires fails the test after five seconds instead
        // of hanging it.
        return answer.get(5, TimeUnit.SECONDS);
    }

    @Test
    void spanClosesWithTheHttpCodeOr500(@TempDir Path logs) throws Exception {
        // Digest logs go under the temporary directory read at the end of the test.
        System.setProperty("ahas.log.path", logs.toString());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Status 201 with a two-byte body; a code other than 200 shows the span records the
            // real HTTP code.
            exchange.sendResponseHeaders(201, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        String ok = "http://127.0.0.1:" + server.getAddress().getPort() + "/ok";
        // Marks this thread as load-test traffic with the REDIRECT flag.
        TracerFactory.getServerTracer().serverReceived(TracerFactory.getServerTracer().extractFromHeaders(
            Collections.singletonMap("X-PTS-Test", TestBagEnum.REDIRECT.getValue())), EmptyTracingHandler.getInstance());
        try {
            OkHttpClient client = new OkHttpClient();
            assertEquals("ok", enqueue(client, ok));
            // With the server stopped the next call cannot connect, so onFailure runs and the span
            // must close with 500.
            server.stop(0);
            assertEquals("failed", enqueue(client, ok.replace("/ok", "/down")));
        } finally {
            // Clears the trace context so later tests on this thread are not treated as load-test
            // traffic.
            SofaTraceContextHolder.getSofaTraceContext().clear();
            server.stop(0);
        }
        String digest = new String(Files.readAllBytes(DigestFileReporter.getDigestFile().toPath()), StandardCharsets.UTF_8);
        // The url ends the api value, so /ok" pins the match to the first call's span, which must
        // carry code 201.
        assertTrue(digest.matches("(?s).*\"kind\":\"client\"[^\\n]*/ok\"[^\\n]*\"rpc.result.code\":\"201\".*"), digest);
        assertTrue(digest.matches("(?s).*\"kind\":\"client\"[^\\n]*/down\"[^\\n]*\"rpc.result.code\":\"500\".*"), digest);
    }
}
