/*
 * Turns a Request into a URL-encoded form body, posts it to the gateway host and port taken from
 * the identity service, and parses the JSON answer. post throws on transport or HTTP errors and
 * leaves the success flag to its callers. call wraps post, checks the success flag and converts
 * the data field to the requested type.
 */
package com.taobao.csp.ahas.service.component;

import com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.taobao.csp.ahas.transport.api.Request;
import com.taobao.csp.ahas.transport.api.Response;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wire format of the gateway client: each call is an HTTP POST of form parameters to
 * {@code http://<gateway host>:<gateway port><path>}, and the gateway answers
 * {@code {"success":bool,"data":...,"error":"..."}}.
 */
class AgwHttpClient {

    private static final String UTF_8 = "UTF-8";

    private final ClientInfoService clientInfo;

    AgwHttpClient(ClientInfoService clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * @param extraReadMs read time allowed on top of the client timeout, for calls the gateway holds
     * @throws IOException if the gateway cannot be reached or answers with an HTTP error
     */
    JSONObject post(String path, Request request, int extraReadMs) throws IOException {
        // Identity goes in first and the request's parameters after it. putAll overwrites an
        // identity key of the same name but keeps that key's place in the linked map, so a request
        // can override, say, the ip.
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (request.isWithClientInfo()) {
            params.put("app", clientInfo.getAppName());
            params.put("namespace", clientInfo.getNamespace());
            params.put("instanceId", clientInfo.getInstanceId());
            params.put("ip", clientInfo.getHostIp());
            params.put("pid", clientInfo.getPid());
            params.put("hostname", clientInfo.getHostname());
        }
        params.putAll(request.getParams());
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Parameters whose value is null are left out of the body, since URLEncoder.encode
            // would throw on null.
            if (entry.getValue() == null) {
                continue;
            }
            // The separator goes only between pairs, e.g. a=1&b=2 with no leading ampersand.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), UTF_8)).append('=')
                .append(URLEncoder.encode(entry.getValue(), UTF_8));
        }
        URL url = new URL("http", clientInfo.getGatewayHost(), clientInfo.getGatewayPort(), path);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        try {
            conn.setConnectTimeout(clientInfo.getTimeoutMs());
            // extraReadMs keeps a held poll from timing out first; e.g. a 3000 ms timeout plus
            // 5000 ms extra allows 8000 ms of reading.
            conn.setReadTimeout(clientInfo.getTimeoutMs() + extraReadMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(form.toString().getBytes(UTF_8));
            } finally {
                out.close();
            }
            int code = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream on status 400 and above, so the error
            // stream is read instead and the exception below carries the gateway's error body.
            String body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            // Any status other than 200, including other 2xx and 3xx codes, is treated as a
            // failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("gateway answered HTTP " + code + " to " + path + ": " + body);
            }
            return JSON.parseObject(body);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Like {@link #post} but never throws: transport errors become a failed response.
     *
     * @param dataClass String gives the data as text (JSON text for objects), other types are bound
     *                  from the JSON
     */
    @SuppressWarnings("unchecked")
    <R> Response<R> call(String path, Request request, Class<?> dataClass) {
        JSONObject answer;
        try {
            answer = post(path, request, 0);
        } catch (Exception e) {
            return Response.ofFailure(e.toString());
        }
        // A false or missing success flag both count as failure, because getBooleanValue gives
        // false for an absent key.
        if (answer == null || !answer.getBooleanValue("success")) {
            return Response.ofFailure(answer == null ? "empty answer" : answer.getString("error"));
        }
        Object data = answer.get("data");
        // Example: with String.class, data {"a":1} is turned back into the text {"a":1}. With a
        // bean class, fastjson binds the data to it. A null dataClass returns the raw parsed
        // value.
        if (data != null && dataClass == String.class && !(data instanceof String)) {
            data = JSON.toJSONString(data);
        } else if (data != null && dataClass != null && dataClass != String.class) {
            data = answer.getObject("data", dataClass);
        }
        return Response.ofSuccess((R)data);
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream may return null when there is no body, and that reads as empty text.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }
}
