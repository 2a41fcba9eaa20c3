/*
 * Unlike the service, any table name is accepted, no row condition is checked, and each write, a
 * DeleteRow too, is only appended to the table's list, so a delete removes nothing.
 */
package com.alibaba.csp.ahas.stub.tablestore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Aliyun Tablestore (a cloud service, not available here): a loopback HTTP server that
 * the public tablestore SDK talks to (endpoint {@code http://127.0.0.1:<port>}). It answers the row
 * writes PutRow, UpdateRow and DeleteRow with success, keeping the encoded rows it receives per
 * table, and signs its answers with the given key as the SDK checks. It keeps no schema, reads no
 * row back and checks neither the requests' signatures nor the instance.
 */
public class TablestoreStandIn implements AutoCloseable {

    /** PutRowResponse, UpdateRowResponse and DeleteRowResponse: consumed { capacity_unit { write: 1 } }. */
    private static final byte[] WRITE_RESPONSE = {0x0A, 0x04, 0x0A, 0x02, 0x10, 0x01};

    private final HttpServer server;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final Map<String, List<byte[]>> tables = new ConcurrentHashMap<String, List<byte[]>>();

    public TablestoreStandIn(String accessKeyId, String accessKeySecret) throws IOException {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The encoded rows written to a table, in arrival order. */
    public List<byte[]> rows(String table) {
        return tables.computeIfAbsent(table, k -> new CopyOnWriteArrayList<byte[]>());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        byte[] request = read(exchange.getRequestBody());
        // Every other action, including reads and batch writes, gets 501 with no body here, where
        // the service would answer it.
        if (!"PutRow".equals(action) && !"UpdateRow".equals(action) && !"DeleteRow".equals(action)) {
            exchange.sendResponseHeaders(501, -1);
            exchange.close();
            return;
        }
        // table_name (1) and row (2) are the first fields of the three write requests
        String table = null;
        byte[] row = new byte[0];
        for (int i = 0; i < request.length; ) {
            int field = request[i++] >>> 3;
            int length = 0;
            for (int shift = 0; ; shift += 7) {
                byte b = request[i++];
                length |= (b & 0x7F) << shift;
                if (b >= 0) {
                    break;
                }
            }
            if (field == 1) {
                table = new String(request, i, length, StandardCharsets.UTF_8);
            } else if (field == 2) {
                row = java.util.Arrays.copyOfRange(request, i, i + length);
                break;
            }
            i += length;
        }
        rows(table).add(row);
        // The answer always reports one write capacity unit, where the service reports what the
        // row actually consumed.
        answer(exchange, action, WRITE_RESPONSE);
    }

    private void answer(HttpExchange exchange, String action, byte[] body) throws IOException {
        Map<String, String> headers = new TreeMap<String, String>();
        headers.put("x-ots-contentmd5", Base64.getEncoder().encodeToString(digest("MD5", body)));
        headers.put("x-ots-contenttype", "protocol buffer");
        headers.put("x-ots-requestid", UUID.randomUUID().toString());
        headers.put("x-ots-date", java.time.format.DateTimeFormatter.ISO_INSTANT.format(java.time.Instant.now()));
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            canonical.append(header.getKey()).append(':').append(header.getValue()).append('\n');
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        canonical.append('/').append(action);
        exchange.getResponseHeaders().set("authorization", "OTS " + accessKeyId + ":" + sign(canonical.toString()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] body) {
        try {
            return MessageDigest.getInstance(algorithm).digest(body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
