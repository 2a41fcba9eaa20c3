/*
 * Checks that the Sentinel interceptors the agent adds to gRPC servers and channels limit calls by
 * full method name. A hand-made unary method demo.Greeter/hello with a UTF-8 string marshaller is
 * served in-process and called over an in-process channel, both on direct executors. With a limit
 * of 2 on that name, the first blocking call returns "hello a" and the second fails with
 * UNAVAILABLE.
 */
package com.example.sentinel.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent: built servers and channels get the Sentinel interceptors, whose resource is the
 * full method name. A call takes two entries on it (client and server side), so with a limit of 2 per
 * second the first call passes and the second is refused with UNAVAILABLE.
 */
class GrpcPluginTest {

    /**
     * Marshals plain strings as UTF-8 bytes, so the test needs no generated protobuf classes.
     */
    private static final MethodDescriptor.Marshaller<String> TEXT = new MethodDescriptor.Marshaller<String>() {
        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            try {
                byte[] bytes = new byte[256];
                int n = stream.read(bytes);
                // read returns -1 at end of stream, and Math.max turns that into an empty string.
                // A single read into 256 bytes is enough for the short messages of this test, such
                // as the 7 bytes of "hello a".
                return new String(bytes, 0, Math.max(n, 0), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    /**
     * The full method name is service name plus method, and it is the resource the flow rule
     * names.
     */
    private static final MethodDescriptor<String, String> HELLO = MethodDescriptor.newBuilder(TEXT, TEXT)
        .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("demo.Greeter/hello").build();

    @Test
    void secondCallIsRefused() throws Exception {
        // Example: call "a" takes passes 1 and 2, so the client-side entry of call "b" is the
        // third within the second and is refused.
        FlowRuleManager.loadRules(Collections.singletonList(new FlowRule(HELLO.getFullMethodName()).setCount(2)));
        // directExecutor runs the handler on the calling thread, which keeps both calls quick and
        // within the same second.
        Server server = InProcessServerBuilder.forName("sentinel-grpc-test").directExecutor()
            .addService(ServerServiceDefinition.builder("demo.Greeter").addMethod(HELLO,
                ServerCalls.asyncUnaryCall((String request, io.grpc.stub.StreamObserver<String> response) -> {
                    response.onNext("hello " + request);
                    response.onCompleted();
                })).build())
            .build().start();
        // The channel uses the same in-process name the server was registered under.
        ManagedChannel channel = InProcessChannelBuilder.forName("sentinel-grpc-test").directExecutor().build();
        try {
            // Calls start only after both builder classes are woven.
            AgentTestSupport.awaitWoven("io.grpc.internal.AbstractServerImplBuilder");
            AgentTestSupport.awaitWoven("io.grpc.internal.AbstractManagedChannelImplBuilder");
            assertEquals("hello a", ClientCalls.blockingUnaryCall(channel, HELLO, CallOptions.DEFAULT, "a"));
            StatusRuntimeException e = assertThrows(StatusRuntimeException.class,
                () -> ClientCalls.blockingUnaryCall(channel, HELLO, CallOptions.DEFAULT, "b"));
            // The refusal reaches the blocking stub as a StatusRuntimeException with code
            // UNAVAILABLE.
            assertEquals(Status.Code.UNAVAILABLE, e.getStatus().getCode());
        } finally {
            // Both are shut down in finally so the in-process name is released even when a check
            // fails.
            channel.shutdownNow();
            server.shutdownNow();
        }
    }
}
