/*
 * Exports a Greeter provider and builds two consumer references in this JVM, then checks the
 * digest lines the agent writes for them. A successful greet must produce a consumer line
 * (rpc.type 3, result code 200) and a provider line (rpc.type 4) with the same api, "Greeter class
 * name#greet". The provider's traceId must equal the consumer's traceId, and its parentId must
 * equal the consumer's spanId. A call through the reference whose port has no listener must throw
 * RpcException and produce a line with result code 500 for the same api.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v26x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcException;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached and -Dpts.agent.dubbo26.plugin.enabled=true: a consumer calls a provider in this JVM over a direct
 * dubbo:// URL (no registry); the provider span continues the consumer's trace.
 */
class DubboTracingTest {

    public interface Greeter {
        String greet(String name);
    }

    @Test
    void providerContinuesTheConsumersTrace() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        int port;
        int deadPort;
        // Opening sockets on port 0 reserves two free ports and reads back their numbers. Both
        // sockets close when the block ends, so the provider can bind the first port, and the
        // second port is only a target.
        try (ServerSocket socket = new ServerSocket(0); ServerSocket dead = new ServerSocket(0)) {
            port = socket.getLocalPort();
            deadPort = dead.getLocalPort();
        }
        ApplicationConfig application = new ApplicationConfig("pts-dubbo-test");
        ServiceConfig<Greeter> service = new ServiceConfig<Greeter>();
        service.setApplication(application);
        // With NO_AVAILABLE the service is exported without registering anywhere. The references
        // below reach it only by URL.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        service.setProtocol(protocol);
        service.setInterface(Greeter.class);
        service.setRef(name -> "hi " + name);
        service.export();
        ReferenceConfig<Greeter> reference = new ReferenceConfig<Greeter>();
        reference.setApplication(application);
        reference.setInterface(Greeter.class);
        reference.setUrl("dubbo://127.0.0.1:" + port);
        reference.setTimeout(5000);
        reference.setRetries(0);
        // nothing listens on the port of this one; lazy: it connects on the first call
        ReferenceConfig<Greeter> down = new ReferenceConfig<Greeter>();
        down.setApplication(application);
        down.setInterface(Greeter.class);
        down.setUrl("dubbo://127.0.0.1:" + deadPort + "?lazy=true");
        down.setRetries(0);
        try {
            assertEquals("hi ann", reference.get().greet("ann"));
            String api = "\"rpc.api\":\"" + Greeter.class.getName() + "#greet\"";
            String consumer = AgentTestSupport.awaitDigest("\"rpc.type\":3");
            String provider = AgentTestSupport.awaitDigest("\"rpc.type\":4");
            assertTrue(consumer.contains(api) && consumer.contains("\"rpc.result.code\":\"200\"") && provider.contains(api), consumer);
            // replaceAll with a greedy .* on both sides reduces the whole line to the captured
            // value. If the field occurred twice, the last occurrence would be taken.
            String traceId = consumer.replaceAll(".*\"traceId\":\"([^\"]+)\".*", "$1");
            String spanId = consumer.replaceAll(".*\"spanId\":\"([^\"]+)\".*", "$1");
            assertTrue(provider.contains("\"traceId\":\"" + traceId + "\"") && provider.contains("\"parentId\":\"" + spanId + "\""), provider);

            assertThrows(RpcException.class, () -> down.get().greet("bob"));
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.result.code\":\"500\"").contains(api));
        } finally {
            // The references are destroyed before the service they call is unexported.
            down.destroy();
            reference.destroy();
            service.unexport();
        }
    }
}
