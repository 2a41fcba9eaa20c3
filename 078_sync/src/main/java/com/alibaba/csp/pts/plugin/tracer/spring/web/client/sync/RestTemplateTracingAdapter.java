package com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync;

import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpResponse;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * Reads the span details of a RestTemplate request.
 */
public class RestTemplateTracingAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestTemplateTracingAdapter.class);

    /**
     * "GET /users/42": method and path, without the query.
     */
    public static String getRpcApi(URI uri, HttpMethod method) {
        return method.name() + " " + uri.getPath();
    }

    /**
     * "http://host:port", the port only when the URI has one.
     */
    public static String getRpcEndpoint(URI uri) {
        StringBuilder builder = new StringBuilder();
        builder.append(uri.getScheme()).append("://").append(uri.getHost());
        if (uri.getPort() != -1) {
            builder.append(":").append(uri.getPort());
        }
        return builder.toString();
    }

    /**
     * The HTTP status as a string, the given default when the response cannot give one.
     */
    public static String getStatusCode(ClientHttpResponse response, String defaultStatus) {
        try {
            return response == null ? defaultStatus : String.valueOf(response.getRawStatusCode());
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
            return defaultStatus;
        }
    }
}
