package com.alibaba.csp.pts.plugin.tracer.elasticsearch.v6x;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached and -Dpts.agent.elasticsearch.plugin.enabled=true. The Elasticsearch node
 * is a loopback stand-in in this test: it answers every request with a small JSON body, and 500 for
 * the index "broken".
 */
class RestClientAspectPluginTest {

    @Test
    void requestsBecomeClientSpans() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        HttpServer node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        node.createContext("/", exchange -> {
            byte[] body = "{\"hits\":{\"total\":0,\"hits\":[]}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/broken") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        node.start();
        RestClient client = RestClient.builder(new HttpHost("127.0.0.1", node.getAddress().getPort())).build();
        try {
            client.performRequest(new Request("GET", "/orders/_search"));
            String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET orders\"");
            assertTrue(line.contains("\"rpc.type\":11") && line.contains("\"rpc.endpoint\":\"http://127.0.0.1:" + node.getAddress().getPort() + "\"")
                && line.contains("\"rpc.result.code\":\"200\""), line);

            assertThrows(ResponseException.class, () -> client.performRequest(new Request("GET", "/broken/_search")));
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.api\":\"GET broken\"").contains("\"rpc.result.code\":\"500\""));
        } finally {
            client.close();
            node.stop(0);
        }
    }
}
