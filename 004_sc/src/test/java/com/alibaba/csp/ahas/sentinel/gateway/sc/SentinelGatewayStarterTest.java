package com.alibaba.csp.ahas.sentinel.gateway.sc;

import com.alibaba.csp.ahas.sentinel.AhasGlobalContext;
import com.alibaba.csp.ahas.sentinel.gateway.sc.arms.ArmsInitExecutor;
import com.alibaba.csp.ahas.sentinel.gateway.sc.arms.ArmsMetricSenderExecutor;
import com.alibaba.csp.ahas.stub.arms.ArmsCollectorStandIn;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayFlowRule;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayRuleManager;
import com.alibaba.csp.sentinel.arms.ArmsCallbackContext;
import com.alibaba.csp.sentinel.arms.ArmsDataSender;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SentinelGatewayStarterTest {

    static ArmsCollectorStandIn arms;
    static ReactiveWebServerApplicationContext app;
    static WebClient client;

    @BeforeAll
    static void start() throws Exception {
        // The metric test expects the id given here, agent-1, in the sent metrics.
        arms = new ArmsCollectorStandIn("agent-1");
        System.setProperty(ArmsDataSender.ADDRESS_KEY, arms.getAddress());
        // Both routes forward to the local controller, and only the route id limited gets a rule;
        // the fallback properties turn blocked requests into status 444 with a JSON body.
        app = (ReactiveWebServerApplicationContext) new SpringApplicationBuilder(App.class).web(WebApplicationType.REACTIVE)
            .run("--server.port=0",
                "--spring.cloud.gateway.routes[0].id=limited", "--spring.cloud.gateway.routes[0].uri=forward:/local",
                "--spring.cloud.gateway.routes[0].predicates[0]=Path=/limited",
                "--spring.cloud.gateway.routes[1].id=open", "--spring.cloud.gateway.routes[1].uri=forward:/local",
                "--spring.cloud.gateway.routes[1].predicates[0]=Path=/open",
                "--spring.cloud.ahas.sentinel.scg.fallback.mode=response",
                "--spring.cloud.ahas.sentinel.scg.fallback.response-status=444",
                "--spring.cloud.ahas.sentinel.scg.fallback.response-body={\"msg\":\"gw blocked\"}");
        client = WebClient.create("http://127.0.0.1:" + app.getWebServer().getPort());
        call("/open"); // warms the gateway through the unguarded route
    }

    @AfterAll
    static void stop() {
        app.close();
        arms.close();
    }

    @Test
    void secondCallAnsweredByConfiguredFallback() {
        // Gateway flow rules are keyed by route id, and count 1 lets one request per second
        // through.
        GatewayRuleManager.loadRules(Collections.singleton(new GatewayFlowRule("limited").setCount(1)));
        assertEquals("200 hello", call("/limited"));
        // Status and body both come from the fallback properties passed at startup.
        assertEquals("444 {\"msg\":\"gw blocked\"}", call("/limited"));
    }

    @Test
    void armsSendersDeliverToStandIn() throws Exception {
        // The starter's init thread (or the filter, on the warm-up request) sent the initial data.
        List<String> inits = arms.getReceived("init");
        // Init data may still be in flight from the background thread, hence the wait.
        await(() -> !inits.isEmpty() && ArmsCallbackContext.getAgentId() != null);
        // TestClientInfo supplies the user id u-1, which the expected key contains.
        assertTrue(inits.get(0).contains("stand-in-key-u-1"), inits.get(0));

        assertEquals("200 hello", call("/open"));
        List<String> metrics = arms.getReceived("metric");
        await(() -> !metrics.isEmpty());
        // The metric carries the agent id and the route id as a string value.
        assertTrue(metrics.get(0).contains("agent-1") && metrics.get(0).contains("\"stringValue\":\"open\""), metrics.get(0));

        // One round of the metric sender (its run() waits 30 s first): per-second stats of finished seconds.
        Method round = ArmsMetricSenderExecutor.class.getDeclaredMethod("sendSpanStatData");
        // The method is reached through getDeclaredMethod, so access checks are lifted to call it.
        round.setAccessible(true);
        // A fresh sender instance, used only to call the round directly.
        ArmsMetricSenderExecutor sender = new ArmsMetricSenderExecutor(new ArmsInitExecutor());
        List<String> stats = arms.getReceived("spanstat");
        await(() -> {
            try {
                // Each poll runs a new round, since a round sends only finished seconds and the
                // /open call may still be in the current second.
                round.invoke(sender);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return !stats.isEmpty();
        });
        assertTrue(stats.get(0).contains("\"rpc\":\"open\"") && stats.get(0).contains("passQps"), stats.get(0));
    }

    private static String call(String path) {
        ClientResponse response = client.get().uri(path).exchange().block();
        return response.rawStatusCode() + " " + response.bodyToMono(String.class).block();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, so for about 5 s, then asserts once more so a
        // timeout fails with the final state.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Provides the user id to AhasGlobalContext's client info service.
     */
    public static class TestClientInfo implements AhasGlobalContext.ClientInfoService {
        @Override
        public String getUserId() {
            return "u-1";
        }
    }

    @Configuration
    @RestController
    @EnableAutoConfiguration
    static class App {
        /**
         * Target of both forward:/local routes.
         */
        @GetMapping("/local")
        String hello() {
            return "hello";
        }
    }
}
