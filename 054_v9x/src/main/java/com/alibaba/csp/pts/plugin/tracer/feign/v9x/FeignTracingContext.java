/*
 * Holds a per-thread record of one feign call's HTTP method, its template URL and the URL after
 * argument resolution. One handler sets it around template resolution and another clears it when
 * the client call finishes or fails. The adapter reads it in between to build the API name and URL
 * pattern.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x;

public class FeignTracingContext {

    /**
     * Each thread sees only its own context, so concurrent feign calls on different threads do not
     * share entries.
     */
    private final static ThreadLocal<FeignTracingContext> CONTEXT = new ThreadLocal<FeignTracingContext>();

    private String method;
    private String originUrl;
    private String resolvedUrl;

    /**
     * resolvedUrl stays null until setResolvedUrl runs after a successful resolve.
     */
    public FeignTracingContext(String method, String originUrl) {
        this.method = method;
        this.originUrl = originUrl;
    }

    /**
     * Returns the context that was removed, or null when none was set.
     */
    public static FeignTracingContext remove() {
        FeignTracingContext context = CONTEXT.get();
        if (context != null) {
            CONTEXT.remove();
        }
        return context;
    }

    public static void set(FeignTracingContext context) {
        CONTEXT.set(context);
    }

    public static FeignTracingContext get() {
        return CONTEXT.get();
    }

    public String getMethod() {
        return method;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public String getResolvedUrl() {
        return resolvedUrl;
    }

    public void setResolvedUrl(String resolvedUrl) {
        this.resolvedUrl = resolvedUrl;
    }

}
