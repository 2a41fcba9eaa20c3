/*
 * Static helpers that pull trace data out of WebFlux requests, exchanges and responses for the
 * span code. They pick out tracing headers, resolve the client IP address, and build "METHOD path"
 * API names from either the raw path or the matched route pattern. They also flatten query
 * parameters into a string and turn the response status into a code string. Besides the request
 * and response, only the exchange attribute holding the best matching pattern is read.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.webflux.v5x;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.Tracer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.pattern.PathPattern;

public class WebFluxTracingAdapter {

    /**
     * Checked in this order; the first header with a value other than empty or "unknown" wins.
     */
    private static final List<String> REMOTE_IP_HEADERS = Arrays.asList("x-forwarded-for",
            "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR");

    /**
     * Exchange attribute key that WebFlux handler mapping uses to store the matched PathPattern.
     */
    private final static String BEST_MATCHING_PATTERN = "org.springframework.web.reactive.HandlerMapping.bestMatchingPattern";

    private final static String BEST_MATCHING_HANDLER = "org.springframework.web.reactive.HandlerMapping.bestMatchingHandler";


    /**
     * Keeps only headers the tracer recognises as tracing headers, mapping each to its first
     * non-empty value; returns an empty map when the request has no headers.
     */
    public static Map<String, String> getTracingHeaders(ServerHttpRequest request) {
        Tracer tracer = TracerFactory.getTracer();

        Map<String, String> filteredHeaders = new HashMap<String, String>(5);
        HttpHeaders httpHeaders = request.getHeaders();

        if (httpHeaders == null || httpHeaders.isEmpty()) {
            return filteredHeaders;
        }

        for (Map.Entry<String, List<String>> header : httpHeaders.entrySet()) {
            if (!tracer.isTracingHeader(header.getKey())) {
                continue;
            }

            List<String> values = header.getValue();

            if (values == null || values.isEmpty()) {
                continue;
            }

            // For values ["", "abc", "def"] the stored value is "abc"; a header whose values are
            // all empty is left out.
            for (String v : values) {
                if (v != null && !v.isEmpty()) {
                    filteredHeaders.put(header.getKey(), v);
                    break;
                }
            }
        }

        return filteredHeaders;
    }

    public static String getRemoteIpAddress(ServerHttpRequest request) {
        String remoteIp = null;
        for (String key : REMOTE_IP_HEADERS) {
            remoteIp = request.getHeaders().getFirst(key);
            if (remoteIp != null && !remoteIp.isEmpty() && !"unknown".equals(remoteIp)) {
                break;
            }
        }

        // When no forwarding header gives a usable value, the socket peer's host string is used
        // instead.
        if (remoteIp == null || remoteIp.isEmpty() || "unknown".equals(remoteIp)) {
            remoteIp = request.getRemoteAddress().getHostString();
        }

        return remoteIp;
    }

    public static String getClientApp(ServerHttpRequest request) {
        return request.getHeaders().getFirst("user-agent");
    }

    /**
     * Uses the raw request path, for example "GET /users/42", unlike getRpcPattern which uses the
     * route template.
     */
    public static String getRpcApi(ServerHttpRequest httpRequest) {
        StringBuilder builder = new StringBuilder();
        builder.append(httpRequest.getMethodValue().toUpperCase()).append(" ")
            .append(httpRequest.getPath().value());
        return builder.toString();
    }

    /**
     * 获取由 HTTP 方法和匹配路径模式组成的 RPC 接口名称
     *
     * @param exchange the exchange
     * @return the pattern name, or null if no pattern matched
     */
    public static String getRpcPattern(ServerWebExchange exchange) {
        // For a request GET /users/42 routed by "/users/{id}", the result is "GET /users/{id}".
        PathPattern bestPattern = exchange.getAttribute(BEST_MATCHING_PATTERN);
        if (bestPattern == null) {
            return null;
        }
        String path = bestPattern.getPatternString();
        StringBuilder builder = new StringBuilder();
        builder.append(exchange.getRequest().getMethodValue().toUpperCase()).append(" ").append(path);
        return builder.toString();
    }

    /**
     * Joins entries as key=value with "&"; a key with several values gets them bracketed and
     * comma-separated, so a=1, b=2, b=3 gives "a=1&b=[2,3]". Returns "" when there are no
     * parameters.
     */
    public static String getRpcParameters(ServerHttpRequest request) {
        Map<String, List<String>> paramsmap = request.getQueryParams();

        if(paramsmap ==null || paramsmap.isEmpty()){
            return "";
        }
        StringBuilder builder =new StringBuilder();
        for(Map.Entry<String, List<String>> entry: paramsmap.entrySet()){
            builder.append("&").append(entry.getKey()).append("=");

            // A null value list still leaves "key=" in the output.
            if( entry.getValue()!=null ){
                if(entry.getValue().size()>1){
                    builder.append("[");
                }
                for(int index =0; index < entry.getValue().size(); index++){
                    builder.append(entry.getValue().get(index));
                    if(index < entry.getValue().size()-1){
                        builder.append(",");
                    }

                }
                if(entry.getValue().size()>1){
                    builder.append("]");
                }
            }

        }
        // Drops the leading "&" that the first entry added.
        return builder.substring(1);
    }

    public static String getStatusCode(ServerHttpResponse response) {
        String statusCode = "999";

        HttpStatus httpStatus = response.getStatusCode();
        if (httpStatus != null) {
            statusCode = String.valueOf(httpStatus.value());
        }

        return statusCode;
    }


}
