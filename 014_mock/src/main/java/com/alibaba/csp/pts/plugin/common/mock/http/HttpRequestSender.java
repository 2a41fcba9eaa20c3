/*
 * Calls the remote mock API described by a RemoteReturnValueRule and returns the response body as
 * a string. createHeaders adds this agent's license key, namespace, app name and agent id plus a
 * keep-alive header, then the rule's own headers. buildRequest puts the parameters in the query
 * string for GET or in a form-encoded body for POST. sendRequest runs the request on a client
 * built from the rule's timeouts and accepts only status 200. Other statuses and unsupported
 * methods raise PtsUnknownException.
 */
package com.alibaba.csp.pts.plugin.common.mock.http;

import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.alibaba.csp.pts.model.config.mock.rule.RemoteReturnValueRule;
import com.alibaba.csp.pts.model.exception.PtsUnknownException;
import com.alibaba.csp.pts.util.collection.Pair;
import com.alibaba.csp.pts.util.http.HttpClient;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.Map;

import pts.shade.okhttp3.FormBody;
import pts.shade.okhttp3.Headers;
import pts.shade.okhttp3.HttpUrl;
import pts.shade.okhttp3.OkHttpClient;
import pts.shade.okhttp3.Request;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class HttpRequestSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpRequestSender.class);

    private static final String HTTP_GET = "GET";
    private static final String HTTP_POST = "POST";

    private static final String HEADER_CONNECTION = "Connection";

    public static Headers createHeaders(RemoteReturnValueRule remoteValueRule) {
        // Rule headers are added after the fixed ones with add, so a rule header with the same
        // name, such as Connection, adds a second value instead of replacing the first.
        Headers.Builder builder = new Headers.Builder()
                .add("x-pts-licenseKey", SystemConfigManager.getLicenseKey())
                .add("x-pts-namespace", SystemConfigManager.getNamespace())
                .add("x-pts-app", SystemConfigManager.getAppName())
                .add("x-pts-agentId", SystemConfigManager.getAgentId())
                .add(HEADER_CONNECTION, "Keep-Alive"); // 长连接默认
        // A null or empty header map leaves only the five fixed headers.
        if (remoteValueRule.getHeaders() == null || remoteValueRule.getHeaders().isEmpty()) {
            return builder.build();
        }
        for (Map.Entry<String, String> entry : remoteValueRule.getHeaders().entrySet()) {
            // Rule entries whose key or value is blank, including whitespace-only, are skipped.
            if (StringUtils.isNotBlank(entry.getKey()) && StringUtils.isNotBlank(entry.getValue())) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    public static String sendRequest(RemoteReturnValueRule remoteValueRule, Map<String, String> params)
            throws IOException {
        // The client is configured with the rule's connect and socket timeouts.
        OkHttpClient httpClient = HttpClient.getHttpClient(remoteValueRule.getConnectTimeout(),
                remoteValueRule.getSocketTimeout());

        Request request = buildRequest(remoteValueRule, params);
        // The overall wait passed here is the sum of the two timeouts. For example, 1000 and 3000
        // give 4000, in the rule's units.
        Pair<Integer, String> response = HttpClient.request(httpClient, request,
                remoteValueRule.getConnectTimeout() + remoteValueRule.getSocketTimeout());
        // Any status other than 200 is an error.
        if (response.getLeft() != 200) {
            LOGGER.error("http request error. {}", response.getRight());
            // Other 2xx codes such as 204 also fail here. The body goes only to the log; the
            // exception message carries just the status.
            throw new PtsUnknownException("http request error, statusCode=" + response.getLeft());
        }
        return response.getRight();

    }

    private static Request buildRequest(RemoteReturnValueRule remoteValueRule, Map<String, String> params) {
        Request.Builder builder = new Request.Builder().headers(createHeaders(remoteValueRule));
        // The method name is compared case-sensitively, so "get" in lower case falls through to
        // the unknown-method error.
        if (HTTP_GET.equals(remoteValueRule.getRequestMethod())) {
            // HttpUrl.get rejects a malformed address with IllegalArgumentException, which
            // propagates out of sendRequest.
            HttpUrl.Builder urlBuilder = HttpUrl.get(remoteValueRule.getMockApiAddr()).newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Parameters with an empty key or value are dropped. This check uses isEmpty,
                // unlike the blank check for headers, so a value of " " is still sent.
                if (!StringUtils.isEmpty(entry.getKey()) && !StringUtils.isEmpty(entry.getValue())) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            return builder.url(urlBuilder.build()).build();
        } else if (HTTP_POST.equals(remoteValueRule.getRequestMethod())) {
            // The same parameter filtering applies to the form-encoded body.
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!StringUtils.isEmpty(entry.getKey()) && !StringUtils.isEmpty(entry.getValue())) {
                    bodyBuilder.add(entry.getKey(), entry.getValue());
                }
            }

            return builder.url(remoteValueRule.getMockApiAddr())
                    .post(bodyBuilder.build())
                    .build();
        }
        // default
        LOGGER.error("unknown http method error, {}", remoteValueRule.getRequestMethod());
        // Also reached when the method is null or any value other than GET or POST.
        throw new PtsUnknownException("unknown http method error, " + remoteValueRule.getRequestMethod());
    }
}
