/*
 * Starts a reactive Spring Cloud Gateway application whose gateway flow rules come only from a
 * file data source under the ext gateway prefix. It checks that a rule limits one route: the first
 * request is forwarded to a local handler and answered 200, and the next is answered 429 with
 * Sentinel's block text. A second route has no rule.
 */
package com.alibaba.csp.sentinel.auto.gateway;

import com.alibaba.csp.sentinel.adapter.gateway.common.api.GatewayApiDefinitionManager;

import io.prometheus.client.CollectorRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SentinelGatewayCustomConfigurationTest {

    @Test
    void gatewayDataSourceRuleBlocksSecondCall() {
        // Port 0 lets the server pick a free port, which is read back from the web server; both
        // routes forward to /local, and ds1 loads gw-flow-rules.json as gateway flow rules.
        try (ReactiveWebServerApplicationContext app = (ReactiveWebServerApplicationContext) new SpringApplicationBuilder(App.class)
            .web(WebApplicationType.REACTIVE).run("--server.port=0",
                "--spring.cloud.gateway.routes[0].id=limited", "--spring.cloud.gateway.routes[0].uri=forward:/local",
                "--spring.cloud.gateway.routes[0].predicates[0]=Path=/limited",
                "--spring.cloud.gateway.routes[1].id=open", "--spring.cloud.gateway.routes[1].uri=forward:/local",
                "--spring.cloud.gateway.routes[1].predicates[0]=Path=/open",
                "--spring.cloud.sentinel.ext.gateway.datasource.ds1.file.file=classpath:gw-flow-rules.json",
                "--spring.cloud.sentinel.ext.gateway.datasource.ds1.file.rule-type=gw-flow")) {
            // Once the context is up, the custom API definition must already be registered with
            // the gateway manager.
            assertNotNull(GatewayApiDefinitionManager.getApiDefinition("demo_some_customized_api"));
            WebClient client = WebClient.create("http://127.0.0.1:" + app.getWebServer().getPort());
            client.get().uri("/open").exchange().block(); // warms the gateway through a route without rules
            ClientResponse first = client.get().uri("/limited").exchange().block();
            assertEquals(200, first.rawStatusCode());
            ClientResponse second = client.get().uri("/limited").exchange().block();
            // 429 is the status the blocked request is answered with, and its body text is checked
            // next.
            assertEquals(429, second.rawStatusCode());
            assertTrue(second.bodyToMono(String.class).block().contains("Blocked by Sentinel"));
        }
    }

    @Configuration
    @RestController
    @EnableAutoConfiguration
    static class App {
        /**
         * Target of both routes' forward:/local URIs; answering "hello" lets a request that passes
         * return 200.
         */
        @GetMapping("/local")
        String hello() {
            return "hello";
        }

        @Bean
        CollectorRegistry collectorRegistry() {
            return new CollectorRegistry();
        }
    }
}
