/*
 * Static helpers that read span fields from a Jetty request: the tracing headers the current
 * tracer accepts, the "METHOD URI" name, the user-agent, the client IP, the query string, the
 * Spring MVC route pattern and the exception an error page was dispatched for. Each method reads
 * only its request and the class constants, so they can be called in any order and any number of
 * times.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v8x;

import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.Tracer;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Request;

/**
 * Reads the span details of a Jetty server request.
 */
public class JettyServerTracingAdapter {

    /**
     * Tried in list order; the first value that is non-empty and not the literal "unknown" is
     * returned as sent, without splitting a comma-separated chain.
     */
    private static final List<String> REMOTE_IP_HEADERS = Arrays.asList("x-forwarded-for",
            "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR");

    /**
     * Request attribute that Spring's HandlerMapping fills with the route template it matched,
     * such as "/users/{id}".
     */
    private final static String BEST_MATCHING_PATTERN = "org.springframework.web.servlet.HandlerMapping.bestMatchingPattern";

    /**
     * Attribute the servlet container sets on an error dispatch to the exception that triggered
     * it.
     */
    private final static String ERROR_EXCEPTION = "javax.servlet.error.exception";

    /**
     * Keeps only headers the tracer recognises, with their first value.
     */
    public static Map<String, String> getTracingHeaders(Request request) {
        // The tracer is looked up on each call; its isTracingHeader decides which names survive.
        Tracer tracer = TracerFactory.getTracer();
        Map<String, String> filteredHeaders = new HashMap<String, String>(5);
        Enumeration<?> names = request.getHeaderNames();
        // A null enumeration is treated as no headers, so the result is an empty map, never null.
        while (names != null && names.hasMoreElements()) {
            String name = String.valueOf(names.nextElement());
            // getHeader returns only the first value of a repeated header; empty values are
            // skipped so they are not carried into the span.
            String value = request.getHeader(name);
            if (tracer.isTracingHeader(name) && value != null && !value.isEmpty()) {
                filteredHeaders.put(name, value);
            }
        }
        return filteredHeaders;
    }

    /**
     * "GET /users/42": method and raw request URI.
     */
    public static String getRpcApi(Request request) {
        // getRequestURI excludes the query string, so "/orders?id=7" gives "GET /orders" and the
        // query goes to getRpcParam instead.
        return request.getMethod().toUpperCase() + " " + request.getRequestURI();
    }

    public static String getClientApp(Request request) {
        // Null when the client sent no user-agent header.
        return request.getHeader("user-agent");
    }

    /**
     * Prefers the proxy headers over the socket peer, so behind a proxy the reported IP is the
     * original client's.
     */
    public static String getClientIp(Request request) {
        for (String key : REMOTE_IP_HEADERS) {
            String remoteIp = request.getHeader(key);
            if (remoteIp != null && !remoteIp.isEmpty() && !"unknown".equals(remoteIp)) {
                return remoteIp;
            }
        }
        // Only reached when no header qualifies: the address of the directly connected peer.
        return request.getRemoteAddr();
    }

    /**
     * The query string, "" when there is none.
     */
    public static String getRpcParam(Request request) {
        String query = request.getQueryString();
        // Mapping null to "" means the parameter field is always a string.
        return query == null ? "" : query;
    }

    /**
     * "GET /users/{id}" from the pattern Spring MVC matched, null when none was matched.
     */
    public static String getRpcPattern(HttpServletRequest request) {
        Object pattern = request.getAttribute(BEST_MATCHING_PATTERN);
        if (pattern == null) {
            return null;
        }
        // For a GET matched to "/users/{id}" this yields "GET /users/{id}".
        return request.getMethod().toUpperCase() + " " + pattern;
    }

    /**
     * The exception an error page was dispatched for, null when none.
     */
    public static Throwable getRpcException(Request request) {
        Object exception = request.getAttribute(ERROR_EXCEPTION);
        // The instanceof check turns both an absent attribute and a non-Throwable value into null
        // instead of a ClassCastException.
        return exception instanceof Throwable ? (Throwable) exception : null;
    }
}
