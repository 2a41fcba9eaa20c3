/*
 * Static helpers that turn a Spring Cloud Gateway exchange into the strings the tracing header
 * filters record on a span: the API name, the query parameters, the route pattern and the status
 * code. They read exchange attributes, the request and the response, and keep no state of their
 * own.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.cloud.gateway.v2x;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.gateway.route.Route;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

public class GatewayTracingAdapter {
    /**
     * These are the exchange attribute names under which the gateway stores the resolved
     * downstream URL and the matched Route. If they differ from the gateway's own names, both
     * lookups return null.
     */
    private static final String REQUEST_URL_KEY = "org.springframework.cloud.gateway.support.ServerWebExchangeUtils.gatewayRequestUrl";
    private static final String GATEWAY_ROUTE_KEY = "org.springframework.cloud.gateway.support.ServerWebExchangeUtils.gatewayRoute";

    /**
     * 获得该 http 请求的 RPC API. 格式为：[METHOD] url（不含查询串和锚点）
     */
    public static String getRpcApi(ServerWebExchange exchange) {
        URI requestUri = exchange.getAttribute(REQUEST_URL_KEY);
        // With no routed URL on the exchange, the API name is an empty string.
        if (requestUri == null) {
            return "";
        }
        String rpcApi = requestUri.toString();
        int index = rpcApi.indexOf("?");
        if (index > 0) {
            rpcApi = rpcApi.substring(0, index);
        }
        index = rpcApi.indexOf("#");
        if (index > 0) {
            rpcApi = rpcApi.substring(0, index);
        }

        String method = exchange.getRequest().getMethod().name();
        return method.toUpperCase() + " " + rpcApi;
    }

    /**
     * 获得response status code，未知时为 999
     */
    public static String getStatusCode(ServerHttpResponse response) {
        // Falls back to "999" while the response has no status set.
        String statusCode = "999";
        HttpStatus status =response.getStatusCode();
        if (status != null) {
            statusCode = String.valueOf(status.value());
        }
        return statusCode;
    }

    /**
     * 获得请求参数，格式为 k1=v1&k2=[v2,v3]
     */
    public static String getRpcParameters(ServerHttpRequest request) {
        Map<String, List<String>> parameterMap = request.getQueryParams();
        // A missing or empty query map gives an empty string rather than null.
        if (parameterMap == null || parameterMap.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : parameterMap.entrySet()) {
            // Every key gets a leading "&". A null value list leaves just "key=", a single value
            // is written bare, and several values are bracketed and comma-joined. For a=1 and
            // b=2,3 the builder holds "&a=1&b=[2,3]".
            builder.append("&").append(entry.getKey()).append("=");
            if (entry.getValue() == null) {
                continue;
            }

            if (entry.getValue().size() > 1) {
                builder.append("[");
            }

            for (int i = 0; i < entry.getValue().size(); i++) {
                builder.append(entry.getValue().get(i));
                if (i < entry.getValue().size() - 1) {
                    builder.append(",");
                }
            }

            if (entry.getValue().size() > 1) {
                builder.append("]");
            }
        }

        // The map is non-empty here, so the builder always starts with "&", and dropping the first
        // character gives "a=1&b=[2,3]".
        return builder.substring(1);
    }

    /**
     * 获得路由目标 uri 对应的 pattern，格式为：[METHOD] uri；无路由时返回 null
     */
    public static String getRpcPattern(ServerWebExchange exchange) {
        Route route = exchange.getAttribute(GATEWAY_ROUTE_KEY);
        if (route == null || route.getUri() == null) {
            return null;
        }
        String method = exchange.getRequest().getMethod().name();
        return method.toUpperCase() + " " + route.getUri().toString();
    }

}
