/*
 * Starts a reactive application on a random port with the starter's WebFlux configuration and
 * installs a custom block handler. It then checks that, on a path limited to one call per second,
 * the first call gets the controller's answer and the second gets the handler's 429 answer.
 */
package com.alibaba.csp.ahas.sentinel;

import com.alibaba.csp.sentinel.adapter.spring.webflux.callback.WebFluxCallbackManager;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.http.codec.CodecsAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.HttpHandlerAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.ReactiveWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.WebFluxAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SentinelWebFluxStarterTest {

    @Test
    void secondCallAnsweredByBlockHandler() {
        // The handler is stored in a static manager, so it applies JVM-wide; setting it before
        // startup ensures it is in place for the first request.
        WebFluxCallbackManager.setBlockHandler((exchange, originTag, t) -> ServerResponse.status(429).bodyValue("flux blocked"));
        try (ReactiveWebServerApplicationContext app = (ReactiveWebServerApplicationContext) new SpringApplicationBuilder(App.class)
            .web(WebApplicationType.REACTIVE).run("--server.port=0")) {
            WebClient client = WebClient.create("http://127.0.0.1:" + app.getWebServer().getPort());
            // A first request through another resource warms the server, so the two guarded calls
            // fall within one second.
            call(client, "/warm");
            // The WebFlux resource is the request path.
            Rules.qps1("/flux");
            assertEquals("200 hello", call(client, "/flux"));
            assertEquals("429 flux blocked", call(client, "/flux"));
        }
    }

    private static String call(WebClient client, String path) {
        // exchange() delivers error statuses as a response rather than an error, so the 429 can be
        // read.
        ClientResponse response = client.get().uri(path).exchange().block();
        return response.rawStatusCode() + " " + response.bodyToMono(String.class).block();
    }

    @Configuration
    @RestController
    @ImportAutoConfiguration({ReactiveWebServerFactoryAutoConfiguration.class, HttpHandlerAutoConfiguration.class,
        WebFluxAutoConfiguration.class, CodecsAutoConfiguration.class, SentinelWebFluxAutoConfiguration.class})
    static class App {
        @GetMapping({"/flux", "/warm"})
        Mono<String> hello() {
            return Mono.just("hello");
        }
    }
}
