/*
 * Checks that an HttpSolrClient query and add, both issued inside a span marked as test traffic,
 * each appear as a client span in the trace digest. A local HTTP server on /solr answers every
 * request with status 200 and a javabin body that holds a header with status 0 and an empty
 * document list, which the client parses as a successful, empty result. The digest lines are then
 * matched by collection and handler path and checked for the trace id, the query parameters, the
 * endpoint and the status.
 */
package com.alibaba.csp.pts.plugin.tracer.solrj.v6x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: queries and updates of an HttpSolrClient are client spans in the trace
 * digest. The Solr server is a loopback stand-in answering every request with an empty javabin result.
 */
class HttpSolrClientAspectPluginTest {

    @Test
    void queryAndAddAreTraced() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        // The reply is marshalled with JavaBinCodec and its exact length is set before the body is
        // written, so the client can read a complete javabin response.
        HttpServer server = AgentTestSupport.httpServer("/solr", exchange -> {
            NamedList<Object> header = new NamedList<Object>();
            header.add("status", 0);
            NamedList<Object> answer = new NamedList<Object>();
            answer.add("responseHeader", header);
            answer.add("response", new SolrDocumentList());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            new JavaBinCodec().marshal(answer, body);
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/solr";
        HttpSolrClient client = new HttpSolrClient.Builder(baseUrl).build();
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", "1");
        // The nanoTime suffix makes the collection name unique, so the rpc.api lookups below
        // cannot match a line from another run.
        String collection = "books" + System.nanoTime();
        Span span = AgentTestSupport.markTestTraffic();
        String traceId = AgentTestSupport.currentTraceId();
        try {
            // The empty SolrDocumentList in every reply is why the result size is 0.
            assertEquals(0, client.query(collection, new SolrQuery("title:java")).getResults().size());
            client.add(collection, doc);
        } finally {
            AgentTestSupport.endTestTraffic(span);
            client.close();
            server.stop(0);
        }
        // For the query, rpc.api is the collection and handler path, for example books123 /select;
        // the param holds the query string and the endpoint is the base URL including /solr.
        String line = AgentTestSupport.awaitDigest("\"rpc.api\":\"" + collection + " /select\"");
        assertTrue(line.contains("\"traceId\":\"" + traceId + "\"") && line.contains("\"kind\":\"client\""), line);
        assertTrue(line.contains("\"rpc.param\":\"?q=title:java\"") && line.contains("\"rpc.endpoint\":\"" + baseUrl + "\""), line);
        assertTrue(line.contains("\"rpc.result.code\":\"200\""), line);
        line = AgentTestSupport.awaitDigest("\"rpc.api\":\"" + collection + " /add\"");
        // For the add, the param names the document by its id field, here document[1].
        assertTrue(line.contains("\"rpc.param\":\"document[1]\""), line);
    }
}
