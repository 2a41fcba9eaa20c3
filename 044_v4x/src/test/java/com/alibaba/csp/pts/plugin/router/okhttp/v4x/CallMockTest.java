/*
 * Checks the OkHttp 4.x mock for load-test calls made through both execute and enqueue. One local
 * HTTP server serves the real endpoints and the mock endpoint /mock, and counts every request not
 * to /mock as real. Rules give /pay a fixed status and body and send /remote to the /mock address.
 * Calls inside the load-test window must never reach a real endpoint, and a normal /pay afterwards
 * must.
 */
package com.alibaba.csp.pts.plugin.router.okhttp.v4x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: load-test calls with an HTTP mock rule get the fixed response
 * (execute) or the mock server's answer (enqueue), and the real server sees only normal traffic.
 */
class CallMockTest {

    @Test
    void testTrafficIsMockedAndNormalTrafficIsNot() throws Exception {
        AtomicInteger realCalls = new AtomicInteger();
        HttpServer server = AgentTestSupport.httpServer("/", exchange -> {
            // Only the exact path /mock is the mock endpoint; /pay and /remote both count as real
            // calls.
            boolean mock = exchange.getRequestURI().getPath().equals("/mock");
            if (!mock) {
                realCalls.incrementAndGet();
            }
            AgentTestSupport.answer(exchange, mock ? "remote" : "real");
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true},\"mock\":{\"httpClient\":["
            + "{\"httpUri\":\"" + base + "/pay\",\"returnValueRule\":{\"type\":3,\"statusCode\":201,\"returnBody\":\"fixed\"}},"
            + "{\"httpUri\":\"" + base + "/remote\",\"returnValueRule\":{\"type\":2,\"mockApiAddr\":\"" + base + "/mock\"}}]}}");
        OkHttpClient client = new OkHttpClient();
        CompletableFuture<String> async = new CompletableFuture<String>();
        Span span = AgentTestSupport.markTestTraffic();
        // The rule is for base/pay but the call adds ?id=1, so the test expects the query string
        // not to stop the match; try-with-resources closes the response.
        try (Response fixed = client.newCall(new Request.Builder().url(base + "/pay?id=1").build()).execute()) {
            assertEquals(201, fixed.code());
            assertEquals("fixed", fixed.body().string());
            // enqueue calls back on an OkHttp thread, so the body is handed over through the
            // future; onFailure completes it exceptionally so get rethrows instead of waiting for
            // the timeout.
            client.newCall(new Request.Builder().url(base + "/remote").build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    async.completeExceptionally(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    async.complete(response.body().string());
                }
            });
            // The answer comes from /mock, so realCalls stays at 0 even though the URL was
            // /remote.
            assertEquals("remote", async.get(5, TimeUnit.SECONDS));
            assertEquals(0, realCalls.get());
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // Outside the window the same /pay path reaches the server: the body is real and the
        // counter goes to 1; stop(0) in finally shuts the server down without delay.
        try (Response real = client.newCall(new Request.Builder().url(base + "/pay").build()).execute()) {
            assertEquals("real", real.body().string());
            assertEquals(1, realCalls.get());
        } finally {
            server.stop(0);
        }
    }
}
