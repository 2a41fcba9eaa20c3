package com.alibaba.csp.pts.util.http;

import com.alibaba.csp.pts.util.collection.Pair;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import pts.shade.okhttp3.Call;
import pts.shade.okhttp3.OkHttpClient;
import pts.shade.okhttp3.Request;
import pts.shade.okhttp3.Response;
import pts.shade.okhttp3.ResponseBody;

/**
 * HTTP calls of the agent itself (e.g. to a mock server), on the relocated OkHttp.
 */
public final class HttpClient {

    /**
     * Clients of every timeout pair share the connection pool and dispatcher of this one.
     */
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    private static final ConcurrentMap<String, OkHttpClient> CLIENTS = new ConcurrentHashMap<String, OkHttpClient>();

    private HttpClient() {
    }

    /**
     * A client with these timeouts, in milliseconds; made once per pair of values.
     */
    public static OkHttpClient getHttpClient(int connectTimeout, int socketTimeout) {
        String key = connectTimeout + ":" + socketTimeout;
        OkHttpClient client = CLIENTS.get(key);
        if (client == null) {
            client = BASE_CLIENT.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(socketTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(socketTimeout, TimeUnit.MILLISECONDS)
                .build();
            OkHttpClient previous = CLIENTS.putIfAbsent(key, client);
            if (previous != null) {
                client = previous;
            }
        }
        return client;
    }

    /**
     * Sends the request and reads the whole answer.
     *
     * @param timeoutMs limit for the whole call, in milliseconds
     * @return status code and body text (empty when there is no body)
     * @throws IOException when the call fails or times out
     */
    public static Pair<Integer, String> request(OkHttpClient client, Request request, int timeoutMs)
        throws IOException {
        Call call = client.newCall(request);
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS);
        Response response = call.execute();
        try {
            ResponseBody body = response.body();
            return new Pair<Integer, String>(response.code(), body == null ? "" : body.string());
        } finally {
            response.close();
        }
    }
}
