/*
 * Runs the same scenario as the Dubbo 2.6 test, using the Apache Dubbo config classes. A counting
 * PayService is exported over injvm with no registry and referenced locally, with mock rules for
 * pay (fixed body) and refund (served by a local HTTP server). Marked calls return the mocked
 * values and never reach the provider. One unmarked pay afterwards does reach it.
 */
package com.alibaba.csp.pts.plugin.router.dubbo.v27x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.test.AgentTestSupport;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached, consumer and provider in this JVM (injvm): a load-test call with a
 * Dubbo mock rule gets the rule's value (fixed, or from the mock server) and the provider sees
 * nothing; normal calls reach the provider.
 */
class DubboConsumerMockTest {

    /**
     * The mock rules identify this interface by its class name, method name, one String parameter
     * and String return type.
     */
    public interface PayService {
        String pay(String order);

        String refund(String order);
    }

    @Test
    void testTrafficIsMockedAndNormalTrafficIsNot() throws Exception {
        AtomicInteger providerCalls = new AtomicInteger();
        // Local HTTP server whose /refund answer is "remote"; its port is written into the refund
        // rule's mockApiAddr.
        HttpServer mockServer = AgentTestSupport.httpServer("/refund", exchange -> AgentTestSupport.answer(exchange, "remote"));
        // Shared start of both rule objects; methodName and returnValueRule are appended per rule.
        String rule = "{\"serviceName\":\"" + PayService.class.getName() + "\",\"parameterTypes\":[\"java.lang.String\"],\"returnType\":\"java.lang.String\",";
        // pay's reply comes from returnBody in the rule itself, and refund's from the local
        // server's URL.
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true},\"mock\":{\"dubbo\":["
            + rule + "\"methodName\":\"pay\",\"returnValueRule\":{\"type\":1,\"returnBody\":\"fixed\"}},"
            + rule + "\"methodName\":\"refund\",\"returnValueRule\":{\"type\":2,\"mockApiAddr\":\"http://127.0.0.1:"
            + mockServer.getAddress().getPort() + "/refund\"}}]}}");
        ApplicationConfig application = new ApplicationConfig("pts-dubbo-mock-test");
        ServiceConfig<PayService> service = new ServiceConfig<PayService>();
        service.setApplication(application);
        // NO_AVAILABLE means no registry is used; provider and consumer meet through the injvm
        // protocol.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("injvm"));
        service.setInterface(PayService.class);
        service.setRef(new PayService() {
            @Override
            public String pay(String order) {
                providerCalls.incrementAndGet();
                return "paid " + order;
            }

            @Override
            public String refund(String order) {
                providerCalls.incrementAndGet();
                return "refunded " + order;
            }
        });
        service.export();
        ReferenceConfig<PayService> reference = new ReferenceConfig<PayService>();
        reference.setApplication(application);
        reference.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        reference.setInterface(PayService.class);
        // Local scope binds the reference to the injvm export in this JVM.
        reference.setScope("local");
        PayService payService = reference.get();
        Span span = AgentTestSupport.markTestTraffic();
        try {
            assertEquals("fixed", payService.pay("o1"));
            assertEquals("remote", payService.refund("o1"));
            // The provider counter stays at zero while traffic is marked.
            assertEquals(0, providerCalls.get());
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        assertEquals("paid o2", payService.pay("o2"));
        // Only the unmarked pay reached the provider.
        assertEquals(1, providerCalls.get());
        mockServer.stop(0);
    }
}
