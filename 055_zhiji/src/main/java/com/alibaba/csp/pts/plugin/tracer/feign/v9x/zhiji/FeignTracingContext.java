/*
 * Holds, in a ThreadLocal, the HTTP method and URLs of the Feign call in progress on the current
 * thread. The resolve advice creates an instance with the method and template URL, then fills
 * resolvedUrl. The execute tracing handler reads it to build the API pattern and removes it when
 * the call ends.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x.zhiji;

public class FeignTracingContext {

    /**
     * One context per thread; a new set replaces any earlier entry on that thread.
     */
    private static final ThreadLocal<FeignTracingContext> CONTEXT = new ThreadLocal<FeignTracingContext>();

    private String method;

    private String originUrl;

    /**
     * Null until the resolve advice completes normally.
     */
    private String resolvedUrl;

    public FeignTracingContext(String method, String originUrl) {
        this.method = method;
        this.originUrl = originUrl;
    }

    /**
     * Returns the removed context, or null when the thread had none.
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
