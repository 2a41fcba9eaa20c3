/*
 * Converts Feign Request and Response objects into the strings the tracer records, and manages the
 * transient server span wrapped around each client call. The API name and pattern prefer the
 * method and URLs captured in FeignTracingContext. Without a context, the HTTP method is read
 * reflectively from a field whose name differs between Feign 9.x and 10.x. Header injection
 * replaces the request's headers field through reflection. Every failure is caught and turned into
 * a fallback value or a log line, so the traced call itself goes on.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x.zhiji;

import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.io.opentracing.Span;
import pts.shade.io.opentracing.SpanContext;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class FeignTracingAdapter {
    private final static Logger LOGGER = LoggerFactory.getLogger(FeignTracingAdapter.class);
    /**
     * Caches which field layout was detected; -1 means not yet known, and it stays -1 while
     * neither field is found, so probing repeats.
     */
    private static int VERSION = -1;
    private static int VERSION_9x = 9;
    private static int VERSION_10x = 10;

    public static String getResponseStatus(Response response) {
        // A null response yields "200" rather than an error.
        if (response == null) {
            return "200";
        }
        return String.valueOf(response.status());
    }

    public static String getRpcApi(Request request) {
        try {
            URL url = new URL(request.url());
            StringBuilder builder = new StringBuilder();
            builder.append(getRequestMethod(request)).append(" ").append(url.getPath());
            return builder.toString();
        } catch (Exception ex) {
            return request.url();
        }
    }

    /**
     * Rewrites the request path back to its template form: with originUrl /users/{id} and
     * resolvedUrl /users/42, path /users/42 becomes "GET /users/{id}". If resolvedUrl was never
     * set, replace leaves the path unchanged. Without a context, or on a parse error, the result
     * is "".
     */
    public static String getRpcPattern(Request request) {
        FeignTracingContext context = FeignTracingContext.get();
        if (context == null) {
            return "";
        }
        try {
            URL url = new URL(request.url());
            String path = StringUtils.replace(url.getPath(), context.getResolvedUrl(), context.getOriginUrl());
            StringBuilder builder = new StringBuilder();
            builder.append(context.getMethod()).append(" ").append(path);
            return builder.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    private static String getRequestMethod(Request request) {
        FeignTracingContext context = FeignTracingContext.get();
        if (context != null) {
            return context.getMethod();
        }
        // feign 9.x keeps the method in "method", feign 10.x in "httpMethod"

        Object method = null;
        // After detection, only the field of the known version is read; before it, "method" is
        // tried first and the first hit fixes VERSION.
        if (VERSION == VERSION_9x) {
            method = ReflectUtil.getFieldValueQuietly(request, "method");
        } else if (VERSION == VERSION_10x) {
            method = ReflectUtil.getFieldValueQuietly(request, "httpMethod");
        } else {
            method = ReflectUtil.getFieldValueQuietly(request, "method");
            if (method != null) {
                VERSION = FeignTracingAdapter.VERSION_9x;
            } else {
                method = ReflectUtil.getFieldValueQuietly(request, "httpMethod");
                if (method != null) {
                    VERSION = FeignTracingAdapter.VERSION_10x;
                }
            }
        }

        // A method that cannot be found is reported as an empty string, never as null.
        if (method == null) {
            method = "";
        }
        return method.toString();
    }

    /**
     * Returns the URL's query string; URL.getQuery gives null when there is none, and a parse
     * failure gives "".
     */
    public static String getRpcParam(Request request) {
        try {
            URL url = new URL(request.url());
            return url.getQuery();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * With a null or empty map the request is left untouched.
     */
    public static void injectIntoHeaders(Request request, Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return;
        }

        try {
            // an accessible final instance field can be set, so the headers field can be replaced
            Field headerField = Request.class.getDeclaredField("headers");
            headerField.setAccessible(true);
            // A LinkedHashMap keeps the original header order; injected keys overwrite existing
            // entries of the same name with one-value lists. For example, {Accept:[json]} plus
            // {X-PTS-Test:1} gives {Accept:[json], X-PTS-Test:[1]}.
            Map<String, Collection<String>> injectHeaders = new LinkedHashMap<String, Collection<String>>();
            injectHeaders.putAll(request.headers());

            for (Map.Entry<String, String> header : headers.entrySet()) {
                injectHeaders.put(header.getKey(), Arrays.asList(header.getValue()));
            }

            headerField.set(request, Collections.unmodifiableMap(injectHeaders));

        } catch (NoSuchFieldException e) {
            // On any failure the error is only logged, and the request is sent with its original
            // headers.
            LOGGER.error("{} headers field not found, {} ", request.getClass().getName(), ExceptionUtils.getRootCauseMessage(e));
        } catch (IllegalAccessException e) {
            LOGGER.error("{} headers field illegal access, {} ", request.getClass().getName(), ExceptionUtils.getRootCauseMessage(e));
        } catch (Exception e) {
            LOGGER.error("{} injectIntoHeaders failed, {} ", request.getClass().getName(), ExceptionUtils.getRootCauseMessage(e));
        }

    }

    /**
     * Opens a server span labelled xxlJob with pointcut XXLJob to act as the parent of the Feign
     * client span. The thread's trace context is cleared first, and extraction runs on an empty
     * header map, so the span does not hang under whatever span was current. Exceptions are logged
     * at debug level and swallowed.
     */
    public static void startCreateTransientSpan() {
        ServerTracer tracer = TracerFactory.getServerTracer();
        SofaTraceContextHolder.getSofaTraceContext().clear();
        try {
            SpanContext spanContext = tracer.extractFromHeaders(new HashMap<String, String>());
            Span span = tracer.serverReceived(spanContext, EmptyTracingHandler.getInstance());
            tracer.setRpcApi(span, RpcTypes.HTTP_SERVER, "xxlJob");
            tracer.setClientApp(span, new HashMap<>());
            tracer.setPointcut(span, "XXLJob");
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    /**
     * Always closes the given span with status "200", even after a failed client call; errors are
     * logged at debug level.
     */
    public static void endCreateTransientSpan(Span span) {
        ServerTracer tracer = TracerFactory.getServerTracer();
        try {
            tracer.serverSend(span, "200", EmptyTracingHandler.getInstance());
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

}
