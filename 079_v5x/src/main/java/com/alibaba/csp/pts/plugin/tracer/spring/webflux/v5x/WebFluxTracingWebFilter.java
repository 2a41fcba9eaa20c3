/*
 * WebFilter that the tracing handler places first in FilteringWebHandler's list. It also reports
 * the highest precedence as its order. It clears any trace context left on the current thread,
 * then wraps the downstream chain in WebFluxTracingMonoOperator, which opens the server span on
 * subscribe and closes it when the chain terminates.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.webflux.v5x;

import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import pts.shade.com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class WebFluxTracingWebFilter implements WebFilter, Ordered {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebFluxTracingWebFilter.class);

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {

        // Builds the downstream Mono first so the operator can wrap it.
        Mono<Void> ret = chain.filter(exchange);

        // Leftover entries on this thread would otherwise be seen as the parent of the new server
        // span.
        SofaTraceContext ctx = SofaTraceContextHolder.getSofaTraceContext();
        boolean notEmpty = !ctx.isEmpty();

        if (notEmpty) {

            LOGGER.warn("traceContext is not empty!");
            // 清除残留的链路上下文
            ctx.clear();
        }

        // 包装
        return new WebFluxTracingMonoOperator(ret, exchange);
    }

    @Override
    public int getOrder() {
        // Gives the lowest order value, so the filter sorts ahead of filters with a higher order
        // value.
        return HIGHEST_PRECEDENCE;
    }

}
