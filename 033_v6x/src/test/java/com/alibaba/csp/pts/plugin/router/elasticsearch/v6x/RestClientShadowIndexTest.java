/*
 * Checks that, with the agent attached, Elasticsearch index requests sent through
 * RestHighLevelClient while a test-traffic span is open are written to the index built from the
 * rule's indexFormat, while requests sent outside the span keep their index. Each phase applies a
 * rule set, marks traffic, sends, and ends the span in a finally block, so later requests count as
 * normal traffic. A second rule set keeps strict routing but has no elasticsearch entry, and
 * load-test requests are then blocked with PtsBlockException and written nowhere.
 */
package com.alibaba.csp.pts.plugin.router.elasticsearch.v6x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.ahas.stub.elasticsearch.ElasticsearchStandIn;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.test.AgentTestSupport;

import org.apache.http.HttpHost;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached against the Elasticsearch stand-in (stubs/elasticsearch): load-test
 * documents go to the shadow index of the rule, strict mode blocks when there is no ES rule.
 */
class RestClientShadowIndexTest {

    @Test
    void testTrafficWritesTheShadowIndex() throws Exception {
        // Port 0 is passed to ElasticsearchStandIn and the port actually used is read back with
        // getPort for the client's HttpHost.
        try (ElasticsearchStandIn es = new ElasticsearchStandIn(0);
             RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", es.getPort())))) {
            // indexFormat pt_%s puts the request's index where %s is, so index orders becomes
            // pt_orders.
            AgentTestSupport.applyRules("{\"system\":{\"strictRoutingMode\":true},\"route\":{\"enableAgent\":true,"
                + "\"elasticsearch\":{\"routeRule\":{\"indexFormat\":\"pt_%s\"}}}}");
            Span span = AgentTestSupport.markTestTraffic();
            try {
                client.index(order("1"), RequestOptions.DEFAULT);
            } finally {
                AgentTestSupport.endTestTraffic(span);
            }
            // Sent after endTestTraffic, so it is normal traffic and keeps index orders.
            client.index(order("2"), RequestOptions.DEFAULT);
            assertEquals("[1]", es.documents("pt_orders").keySet().toString());
            assertEquals("[2]", es.documents("orders").keySet().toString());

            AgentTestSupport.applyRules("{\"system\":{\"strictRoutingMode\":true},\"route\":{\"enableAgent\":true}}");
            Span strict = AgentTestSupport.markTestTraffic();
            try {
                assertThrows(PtsBlockException.class, () -> client.index(order("3"), RequestOptions.DEFAULT));
            } finally {
                AgentTestSupport.endTestTraffic(strict);
            }
            // Both indexes are checked, so the blocked request neither went to the real index nor
            // reached the shadow one.
            assertTrue(!es.documents("orders").containsKey("3") && !es.documents("pt_orders").containsKey("3"));
        }
    }

    private static IndexRequest order(String id) {
        return new IndexRequest("orders", "_doc", id).source("{\"uid\":" + id + "}", XContentType.JSON);
    }
}
