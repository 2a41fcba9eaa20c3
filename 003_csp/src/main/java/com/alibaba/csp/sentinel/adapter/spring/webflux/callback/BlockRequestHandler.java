package com.alibaba.csp.sentinel.adapter.spring.webflux.callback;

import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Function to handle {@link BlockException} thrown when requests blocked.
 * <p>
 * For Spring 5, we need to return a Mono to support Reactive Programming.
 * <p>
 * In reactive programming flows we don't have HttpServletRequest/HttpServletResponse
 * like Servlet API. ServerWebExchange is introduced in Spring 5 to abstract
 * the web request. For every request a new ServerWebExchange will be created, so
 * in BlockException handler we can get the Request and Response from ServerWebExchange.
 *
 */
@FunctionalInterface
public interface BlockRequestHandler {

    /**
     * Handle the blocked request.
     *
     * @param serverWebExchange http request and response.
     * @param throwable         exception thrown.
     * @return ResponseMono.
     */
    Mono<ServerResponse> handleRequest(ServerWebExchange serverWebExchange, String originTag, Throwable throwable);

    /**
     * The public Sentinel WebFlux adapter calls this form; it hands over with no origin tag.
     */
    default Mono<ServerResponse> handleRequest(ServerWebExchange serverWebExchange, Throwable throwable) {
        return handleRequest(serverWebExchange, null, throwable);
    }
}
