/*
 * Derives span attributes from feign Request and Response objects and writes trace headers into a
 * Request by reflection. When FeignTracingContext is set on the thread, the method and URL
 * template come from it. Otherwise the HTTP method is read reflectively from whichever field name
 * the loaded feign version uses. That field name is cached in VERSION after the first successful
 * probe.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x;

import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;
import com.taobao.csp.third.org.apache.commons.lang3.exception.ExceptionUtils;

import feign.Request;
import feign.Response;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class FeignTracingAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeignTracingAdapter.class);

    /**
     * Stays -1 until a probe finds the method field, then holds 9 or 10 for every later call.
     */
    private static int VERSION = -1;
    private static int VERSION_9x = 9;
    private static int VERSION_10x = 10;

    public static String getResponseStatus(Response response) {
        if (response == null) {
            return "200";
        }
        return String.valueOf(response.status());
    }

    public static String getRpcApi(Request request) {
        try {
            URL url = new URL(request.url());
            StringBuilder sb = new StringBuilder();
            sb.append(getRequestMethod(request)).append(" ").append(url.getPath());
            return sb.toString();
        } catch (Exception e) {
            return request.url();
        }
    }

    /**
     * With origin /users/{id}, resolved /users/42 and request path /users/42, the replace gives
     * "GET /users/{id}". A null resolved URL leaves the path unchanged. The result is empty when
     * there is no context or the URL is malformed.
     */
    public static String getRpcPattern(Request request) {
        FeignTracingContext context = FeignTracingContext.get();
        if (context == null) {
            return "";
        }

        try {
            URL url = new URL(request.url());
            String uri = StringUtils.replace(url.getPath(), context.getResolvedUrl(), context.getOriginUrl());

            StringBuilder sb = new StringBuilder();
            sb.append(context.getMethod()).append(" ").append(uri);
            return sb.toString();
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * The method recorded from the template wins, and reflection is used only when no context is
     * set on this thread.
     */
    private static String getRequestMethod(Request request) {
        FeignTracingContext context = FeignTracingContext.get();
        if (context != null) {
            return context.getMethod();
        }

        // feign 9.x names the field "method", 10.x names it "httpMethod"
        Object method = null;
        if (VERSION == VERSION_9x) {
            method = ReflectUtil.getFieldValueQuietly(request, "method");
        } else if (VERSION == VERSION_10x) {
            method = ReflectUtil.getFieldValueQuietly(request, "httpMethod");
        } else {
            // When the version is unknown, "method" is tried first and then "httpMethod", and the
            // first hit is cached. If neither field is found, VERSION stays -1 and both probes
            // repeat on the next call.
            method = ReflectUtil.getFieldValueQuietly(request, "method");
            if (method != null) {
                VERSION = VERSION_9x;
            } else {
                method = ReflectUtil.getFieldValueQuietly(request, "httpMethod");
                if (method != null) {
                    VERSION = VERSION_10x;
                }
            }
        }
        // A missing method becomes an empty string, so getRpcApi then yields " /path".
        if (method == null) {
            method = "";
        }

        return method.toString();
    }

    public static String getRpcParam(Request request) {
        try {
            URL url = new URL(request.url());
            // getQuery returns null when the URL has no query part, and a parse failure yields an
            // empty string.
            return url.getQuery();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The existing headers are copied in order, and each trace header then replaces any entry with
     * exactly the same key with a single-value list. The merged map is then written back as an
     * unmodifiable map.
     */
    public static void injectIntoHeaders(Request request, Map<String, String> traceHeaders) {
        if (traceHeaders == null || traceHeaders.isEmpty()) {
            return;
        }

        try {

            // The field is looked up on Request itself, so a subclass instance still resolves the
            // field that Request declares.
            Field headersField = Request.class.getDeclaredField("headers");

            // an accessible final instance field can be set, so the headers field can be replaced
            headersField.setAccessible(true);

            Map<String, Collection<String>> newHeaders = new LinkedHashMap<>();
            newHeaders.putAll(request.headers());
            for (Map.Entry<String, String> entry : traceHeaders.entrySet()) {
                newHeaders.put(entry.getKey(), Arrays.asList(entry.getValue()));
            }

            headersField.set(request, Collections.unmodifiableMap(newHeaders));

        } catch (NoSuchFieldException e) {
            LOGGER.error("{} headers field not found, {} ", request.getClass().getName(),
                ExceptionUtils.getRootCauseMessage(e));
        } catch (IllegalAccessException e) {
            LOGGER.error("{} headers field illegal access, {} ", request.getClass().getName(),
                ExceptionUtils.getRootCauseMessage(e));
        } catch (Exception e) {
            LOGGER.error("{} injectIntoHeaders failed, {} ", request.getClass().getName(),
                ExceptionUtils.getRootCauseMessage(e));
        }

    }

}
