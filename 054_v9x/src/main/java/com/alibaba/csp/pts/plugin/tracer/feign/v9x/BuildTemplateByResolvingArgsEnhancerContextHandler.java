/*
 * Records, in a thread-local FeignTracingContext, the HTTP method and the unresolved template URL
 * before resolve runs. After resolve returns, it adds the resolved URL, so a later span can map a
 * concrete path back to its template. The context is left on the thread for the feign.Client
 * tracing handler to read and clear. A failed resolve removes it at once.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import feign.RequestTemplate;

public class BuildTemplateByResolvingArgsEnhancerContextHandler implements EnhancerHandler {

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {
        // Argument index 1 is taken as the unresolved RequestTemplate, whose URL still holds
        // placeholders, for example /users/{id}.
        RequestTemplate original = (RequestTemplate) event.getMethodArg(1);
        FeignTracingContext.set(new FeignTracingContext(original.method(), original.url()));
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        // The returned template carries the URL after argument substitution, for example
        // /users/42.
        RequestTemplate requestTemplate = (RequestTemplate) returnValue;
        FeignTracingContext context = FeignTracingContext.get();
        // Null when no context was set on this thread, in which case nothing is recorded.
        if (context != null) {
            context.setResolvedUrl(requestTemplate.url());
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        // Clears the context so that a failed resolution leaves no stale entry for the next call
        // on this thread.
        FeignTracingContext.remove();
    }

}
