/*
 * Builds a low-level RestClient against an ElasticsearchStandIn opened on port 0 and checks two
 * digest lines. A request to /orders/_search must give the rpc.api "GET orders", made of the
 * method and the index name only, along with rpc.type 11, the http host endpoint and result code
 * 200. A request the server rejects throws ResponseException and must be recorded with result code
 * "500".
 */
package com.alibaba.csp.pts.plugin.tracer.elasticsearch.v6x;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.ahas.stub.elasticsearch.ElasticsearchStandIn;
import com.alibaba.csp.pts.test.AgentTestSupport;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached and -Dpts.agent.elasticsearch.plugin.enabled=true, against the
 * Elasticsearch stand-in (stubs/elasticsearch).
 */
class RestClientAspectPluginTest {

    @Test
    void requestsBecomeClientSpans() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        // try-with-resources closes the client first and then the server, the reverse of their
        // opening order.
        try (ElasticsearchStandIn es = new ElasticsearchStandIn(0);
             RestClient client = RestClient.builder(new HttpHost("127.0.0.1", es.getPort())).build()) {
            client.performRequest(new Request("GET", "/orders/_search"));
            String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"GET orders\"");
            assertTrue(line.contains("\"rpc.type\":11") && line.contains("\"rpc.endpoint\":\"http://127.0.0.1:" + es.getPort() + "\"")
                && line.contains("\"rpc.result.code\":\"200\""), line);

            // not found: 404
            assertThrows(ResponseException.class, () -> client.performRequest(new Request("GET", "/missing/_doc/1")));
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.api\":\"GET missing\"").contains("\"rpc.result.code\":\"500\""));
        }
    }
}
