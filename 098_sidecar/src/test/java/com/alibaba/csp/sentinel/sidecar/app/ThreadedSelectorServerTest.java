/*
 * Starts an in-process sidecar with noNetty=true and talks to it through Thrift's standard framed
 * transport instead of the native one. It checks that the local limit on hello lets three entries
 * through and blocks the fourth.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import com.alibaba.csp.sentinel.sidecar.client.BlockException;
import com.alibaba.csp.sentinel.sidecar.rpc.SentinelRpc;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.util.Collections;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sidecar started with ahas.sidecar.noNetty=true serves the RPCs over Thrift framed TCP.
 */
class ThreadedSelectorServerTest {

    @Test
    void selectorServerServesEntries() throws Exception {
        // Clears rules left by other tests in this JVM, so hasConfig for hello turns true only
        // once this sidecar has loaded its local rules.
        FlowRuleManager.loadRules(Collections.<FlowRule>emptyList());
        int port = SidecarRunner.freePort();
        SidecarRunner sidecar = new SidecarRunner("--local", "--port=" + port, "--ahas.sidecar.noNetty=true");
        try {
            TSocket socket = new TSocket(SidecarRunner.connect(port));
            // TFramedTransport prefixes each message with a big-endian length and no extra header.
            SentinelRpc.Client client = new SentinelRpc.Client(new TBinaryProtocol(new TFramedTransport(socket)));
            // the server listens before the local rules (3 a second on "hello") are loaded
            while (!FlowRuleManager.hasConfig("hello")) {
                Thread.sleep(20);
            }
            for (int i = 0; i < 3; i++) {
                assertTrue(client.entry("hello") > 0);
            }
            assertThrows(BlockException.class, () -> client.entry("hello"));
            socket.close();
        } finally {
            // Stopped in finally, so a failed assert does not leave the server running.
            sidecar.stop();
        }
    }
}
