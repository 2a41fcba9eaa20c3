/*
 * Captures, per thread, the HTTP method and the URL template of a Feign call before and after its
 * arguments are resolved. The result is stored in FeignTracingContext so the tracing handler on
 * Client.execute can later report the unexpanded pattern.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x.zhiji;

import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import feign.RequestTemplate;

public class BuildTemplateByResolvingArgsEnhancerContextHandler implements EnhancerHandler {

    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) {
        // Argument index 1 of resolve is cast to RequestTemplate; its url at this point is still
        // the unexpanded template, stored as originUrl.
        RequestTemplate template = (RequestTemplate) invokeEvent.getMethodArg(1);
        FeignTracingContext.set(new FeignTracingContext(template.method(), template.url()));
    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object returnValue) {
        // The returned template carries the expanded URL, which is kept as resolvedUrl; without a
        // context from beforeAdvice nothing is recorded.
        RequestTemplate template = (RequestTemplate) returnValue;
        FeignTracingContext context = FeignTracingContext.get();
        if (context != null) {
            context.setResolvedUrl(template.url());
        }
    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {
        // A failed resolve drops the context, so a half-filled entry cannot be read by a later
        // call on this thread.
        FeignTracingContext.remove();
    }
}
