package com.alibaba.csp.ahas.stub.arms;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ARMS collector (Aliyun's APM service, not available here): a loopback HTTP
 * server that records every body posted to {@code /arms/<kind>} (init, metric, spanstat) and
 * answers an init with the agent id it was given. It checks nothing.
 */
public class ArmsCollectorStandIn implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();

    public ArmsCollectorStandIn(final String agentId) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/arms/", exchange -> {
            String kind = exchange.getRequestURI().getPath().substring("/arms/".length());
            received.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(read(exchange.getRequestBody()));
            byte[] answer = ("init".equals(kind) ? agentId : "ok").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** host:port, for the {@code ahas.arms.collector.address} setting. */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> getReceived(String kind) {
        return received.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
