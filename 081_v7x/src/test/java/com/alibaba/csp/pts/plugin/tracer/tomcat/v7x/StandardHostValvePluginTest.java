/*
 * Checks that Tomcat 7, with the agent, serves a request as a server span continuing the caller's
 * trace and records a failed request with its exception. An embedded Tomcat with a temporary base
 * directory and a free port maps one servlet to every path; it answers "hi" but throws for paths
 * under /fail. Inside a test-traffic span, the caller's context is injected into the headers of
 * both requests, and the responses are checked for the trace id and agent type headers. The digest
 * lines of both requests are then looked up by rpc.api.
 */
package com.alibaba.csp.pts.plugin.tracer.tomcat.v7x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.pts.tracer.TracerFactory;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: a request served by an embedded Tomcat 7 is a server span in the trace
 * digest that continues the caller's trace; a failing request records the exception.
 */
class StandardHostValvePluginTest {

    @Test
    void servedRequestContinuesTheCallersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        // Tomcat needs a base directory for its work files, and a fresh temporary directory keeps
        // runs apart.
        File dir = Files.createTempDirectory("tomcat7").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(dir.getPath());
        // Port 0 picks a free port, which is read from the connector after start.
        tomcat.setPort(0);
        // The empty context path makes this the root context, so request URIs begin directly with
        // /hello or /fail.
        Context context = tomcat.addContext("", dir.getPath());
        Tomcat.addServlet(context, "hello", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                if (req.getRequestURI().startsWith("/fail")) {
                    // The uncaught exception makes Tomcat answer 500, and its message "broken" is
                    // what the digest check looks for.
                    throw new IllegalStateException("broken");
                }
                resp.getWriter().write("hi");
            }
        });
        context.addServletMapping("/*", "hello");
        tomcat.start();
        String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
        String id = Long.toString(System.nanoTime());
        Span caller = AgentTestSupport.markTestTraffic();
        String traceId = AgentTestSupport.currentTraceId();
        // The same injected headers go on both requests, so both server spans join the caller's
        // trace.
        Map<String, String> headers = TracerFactory.getTracer().injectIntoHeaders(caller.context());
        try {
            HttpURLConnection ok = open(base + "/hello/" + id + "?name=x", headers);
            assertEquals(200, ok.getResponseCode());
            // The response also carries the trace id and an agent type of "pts" as headers.
            assertEquals(traceId, ok.getHeaderField("EagleEye-TraceID"));
            assertEquals("pts", ok.getHeaderField("AGENT-TYPE"));
            // getResponseCode returns 500 here without throwing, unlike reading the input stream
            // of an error response.
            assertEquals(500, open(base + "/fail/" + id, headers).getResponseCode());
        } finally {
            AgentTestSupport.endTestTraffic(caller);
            tomcat.stop();
        }
        String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /hello/" + id + "\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"server\""), line);
        assertTrue(line.contains("\"rpc.result.code\":\"200\"") && line.contains("\"test\":\"1\""), line);
        line = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET /fail/" + id + "\"");
        // The failure line must hold both the 500 result and the exception message thrown by the
        // servlet.
        assertTrue(line.contains("\"rpc.result.code\":\"500\"") && line.contains("broken"), line);
    }

    /**
     * Builds a connection with the given request headers. Nothing is sent until the caller asks
     * for the response.
     */
    private static HttpURLConnection open(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }
}
