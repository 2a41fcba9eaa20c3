/*
 * Starts a Zuul proxy whose only route, limited, points back at a controller in the same
 * application, and registers a block fallback provider for that route. Under a one-per-second
 * gateway rule, the first proxied call must be answered by the controller and the second by the
 * provider's response rendered as JSON.
 */
package com.alibaba.csp.ahas.sentinel.gateway.zuul;

import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayFlowRule;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayRuleManager;
import com.alibaba.csp.sentinel.adapter.gateway.zuul.fallback.BlockResponse;
import com.alibaba.csp.sentinel.adapter.gateway.zuul.fallback.ZuulBlockFallbackManager;
import com.alibaba.csp.sentinel.adapter.gateway.zuul.fallback.ZuulBlockFallbackProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SentinelZuulGatewayStarterTest {

    @Test
    void secondCallAnsweredByFallbackProvider() throws Exception {
        // Providers are registered in a static manager before startup and matched by route id.
        ZuulBlockFallbackManager.registerProvider(new ZuulBlockFallbackProvider() {
            @Override
            public String getRoute() {
                return "limited";
            }

            @Override
            public BlockResponse fallbackResponse(String route, Throwable cause) {
                return new BlockResponse(429, "zuul blocked", route);
            }
        });
        // The port is fixed before startup because the route URL must point at this application.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String base = "http://127.0.0.1:" + port;
        try (ConfigurableApplicationContext app = new SpringApplicationBuilder(App.class).web(WebApplicationType.SERVLET)
            .run("--server.port=" + port, "--zuul.routes.limited.path=/limited/**", "--zuul.routes.limited.url=" + base + "/local")) {
            String url = base + "/limited/x";
            call(url); // the first call through Zuul is slow; warm up before the one-per-second rule
            // The rule is keyed by the Zuul route id.
            GatewayRuleManager.loadRules(Collections.singleton(new GatewayFlowRule("limited").setCount(1)));
            assertEquals("200 hello", call(url));
            // The provider's status, message and route are rendered as a JSON body with code,
            // message and route fields.
            assertEquals("429 {\"code\":429, \"message\":\"zuul blocked\", \"route\":\"limited\"}", call(url));
        }
    }

    private static String call(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        int status = conn.getResponseCode();
        // Error statuses have their body on the error stream, not the input stream.
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
             Scanner body = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return status + " " + body.next();
        }
    }

    @Configuration
    @RestController
    @EnableZuulProxy
    @EnableAutoConfiguration
    static class App {
        /**
         * The wildcard accepts the sub-path the proxy appends.
         */
        @GetMapping("/local/**")
        String hello() {
            return "hello";
        }
    }
}
