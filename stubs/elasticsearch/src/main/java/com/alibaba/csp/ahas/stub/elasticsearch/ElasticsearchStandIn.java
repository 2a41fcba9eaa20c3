/*
 * Unlike a real node, a written document can be got and searched at once, with no refresh needed,
 * and every answer reports version 1 however often the document was rewritten.
 */
package com.alibaba.csp.ahas.stub.elasticsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for an Elasticsearch 6 node (a real one is too heavy for the tests): a loopback HTTP
 * server that keeps the documents it is sent per index, enough for the 6.x REST clients' index,
 * get, delete and search calls. It evaluates no query (a search answers every document of the
 * index), keeps no mapping and checks nothing.
 * Start: {@code java -cp elasticsearch-stand-in.jar com.alibaba.csp.ahas.stub.elasticsearch.ElasticsearchStandIn [port]}.
 */
public class ElasticsearchStandIn implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, Map<String, String>> indices = new ConcurrentHashMap<String, Map<String, String>>();
    private final AtomicLong seqNo = new AtomicLong();

    public ElasticsearchStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "{\"error\":\"" + e + "\",\"status\":500}");
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ElasticsearchStandIn standIn = new ElasticsearchStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("elasticsearch stand-in on 127.0.0.1:" + standIn.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The documents of an index (id to source JSON), empty when the index was never written. */
    public Map<String, String> documents(String index) {
        Map<String, String> documents = indices.get(index);
        return documents == null ? Collections.<String, String>emptyMap() : documents;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String body = read(exchange.getRequestBody());
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
        if (path.length == 1 && path[0].isEmpty()) {
            send(exchange, 200, "{\"name\":\"stand-in\",\"cluster_name\":\"stand-in\",\"cluster_uuid\":\"stand-in\","
                + "\"version\":{\"number\":\"6.8.23\",\"lucene_version\":\"7.7.3\"},\"tagline\":\"You Know, for Search\"}");
        } else if (path.length == 2 && "_search".equals(path[1])) {
            // A search of an index that was never written answers 200 with no hits here, where
            // Elasticsearch answers 404 with index_not_found_exception.
            search(exchange, path[0]);
        } else if (path.length == 3 || (path.length == 2 && (!path[1].startsWith("_") || "_doc".equals(path[1])))) {
            String id = path.length > 2 ? path[2] : UUID.randomUUID().toString();
            document(exchange, method, path[0], path[1], id, body);
        } else {
            send(exchange, 400, "{\"error\":\"not supported by the stand-in: " + method + " " + exchange.getRequestURI() + "\",\"status\":400}");
        }
    }

    private void document(HttpExchange exchange, String method, String index, String type, String id, String body) throws IOException {
        Map<String, String> documents = indices.computeIfAbsent(index, k -> new ConcurrentHashMap<String, String>());
        String head = "\"_index\":\"" + index + "\",\"_type\":\"" + type + "\",\"_id\":\"" + id + "\"";
        String shards = ",\"_shards\":{\"total\":1,\"successful\":1,\"failed\":0},\"_seq_no\":" + seqNo.incrementAndGet() + ",\"_primary_term\":1";
        if ("GET".equals(method)) {
            String source = documents.get(id);
            // A get in an index that was never written answers found false here, where
            // Elasticsearch answers with index_not_found_exception.
            send(exchange, source == null ? 404 : 200, source == null ? "{" + head + ",\"found\":false}"
                : "{" + head + ",\"_version\":1,\"_seq_no\":0,\"_primary_term\":1,\"found\":true,\"_source\":" + source + "}");
        } else if ("DELETE".equals(method)) {
            boolean found = documents.remove(id) != null;
            send(exchange, found ? 200 : 404, "{" + head + ",\"_version\":1,\"result\":\"" + (found ? "deleted" : "not_found") + "\"" + shards + "}");
        } else {
            boolean created = documents.put(id, body) == null;
            send(exchange, created ? 201 : 200, "{" + head + ",\"_version\":1,\"result\":\"" + (created ? "created" : "updated") + "\"" + shards + "}");
        }
    }

    private void search(HttpExchange exchange, String index) throws IOException {
        StringBuilder hits = new StringBuilder();
        for (Map.Entry<String, String> document : documents(index).entrySet()) {
            // Each hit reports type _doc whatever type the document was written under, where
            // Elasticsearch reports the stored type.
            hits.append(hits.length() == 0 ? "" : ",").append("{\"_index\":\"").append(index).append("\",\"_type\":\"_doc\",\"_id\":\"")
                .append(document.getKey()).append("\",\"_score\":1.0,\"_source\":").append(document.getValue()).append('}');
        }
        send(exchange, 200, "{\"took\":1,\"timed_out\":false,\"_shards\":{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0},"
            + "\"hits\":{\"total\":" + documents(index).size() + ",\"max_score\":1.0,\"hits\":[" + hits + "]}}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] answer = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
