/*
 * Starts a sidecar for app "shop" against a config server and a gateway run inside the test. It
 * checks through the RPC and status ports that the app name, the running status and HTTP API
 * matching all take effect. It then publishes the definitions again under a new API name and polls
 * until requests are counted under it, which shows the sidecar picks up config changes while
 * running.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import com.alibaba.csp.sentinel.config.SentinelConfig;
import com.alibaba.csp.sentinel.sidecar.client.SentinelHttpRequest;
import com.alibaba.csp.sentinel.sidecar.rpc.SentinelRpc;
import com.alibaba.csp.sentinel.slots.clusterbuilder.ClusterBuilderSlot;
import com.taobao.csp.ahas.stub.acm.AcmServerStandIn;
import com.taobao.csp.ahas.stub.agw.AgwGatewayStub;

import io.netty.channel.epoll.Epoll;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The sidecar started for an app, in a JVM of its own run with -Dio.netty.transport.noNative=true:
 * Sentinel takes the app name given; without epoll the default (unix socket) address becomes
 * localhost, and the RPC and status servers both serve over Java NIO; the HTTP API definitions
 * come from the config-centre stand-in, under the ids the gateway stand-in hands out.
 */
class AppModeTest {

    /**
     * Key the definitions are published under; each put pairs it with group "ahas-sentinel" and
     * tenant "stub-tenant".
     */
    private static final String DATA_ID = "app-http-api-match-stub-user-default-shop";

    private static String definitions(String apiName) {
        // One API, named by the argument, whose host rule exactly matches shop.example.com, the
        // host that every httpEntry here sends.
        return "{\"data\": {\"apiList\": [{\"apiName\": \"" + apiName + "\","
                + "\"hostMatch\": {\"type\": \"Exact\", \"pattern\": \"shop.example.com\"}}]}}";
    }

    private static void httpEntry(SentinelRpc.Client client) throws Exception {
        // Opens an entry for the request and closes it with the returned id, so each call enters
        // the matched API's resource once.
        client.close(client.httpEntry(new SentinelHttpRequest("shop.example.com", "/cart")));
    }

    @Test
    void appReadsItsApiDefinitionsFromTheConfigCentreAndServesOverNio() throws Exception {
        // Fails at once if epoll loads, because the transport and address checks below assume it
        // is absent.
        assertFalse(Epoll.isAvailable());
        AgwGatewayStub agw = new AgwGatewayStub(0);
        AcmServerStandIn acm = new AcmServerStandIn("127.0.0.1");
        acm.setMaxHoldMillis(300L);
        acm.start(0);
        System.setProperty("address.server.port", String.valueOf(acm.getPort()));
        acm.put(DATA_ID, "ahas-sentinel", "stub-tenant", definitions("cart-api"));
        // Free ports are picked beforehand and handed to the sidecar as options.
        int port = SidecarRunner.freePort();
        int statusPort = SidecarRunner.freePort();
        SidecarRunner sidecar = new SidecarRunner("--app=shop", "--agw-addr=127.0.0.1:" + agw.getPort(),
                "--extension-info={\"nginxFlavor\":\"nginx\"}", "--ahas.sidecar.port=" + port,
                "--ahas.sidecar.status.addr=" + statusPort);
        try {
            SentinelRpc.Client client = SidecarRunner.client(port);
            assertEquals("shop", SentinelConfig.getAppName());
            assertEquals("{\"status\": \"RUNNING\"}\n", SidecarRunner.httpGet(statusPort));
            httpEntry(client);
            // A cluster node under the API name shows that the request was matched to cart-api.
            assertNotNull(ClusterBuilderSlot.getClusterNode("cart-api"));

            acm.put(DATA_ID, "ahas-sentinel", "stub-tenant", definitions("basket-api"));
            // Polls up to 100 times at 100 ms, about ten seconds, and sends a request each round
            // because the node appears only once a matched request enters it.
            for (int i = 0; i < 100 && ClusterBuilderSlot.getClusterNode("basket-api") == null; i++) {
                Thread.sleep(100);
                httpEntry(client);
            }
            assertNotNull(ClusterBuilderSlot.getClusterNode("basket-api"));
            client.getInputProtocol().getTransport().close();
        } finally {
            // Shuts everything down in the reverse order of starting.
            sidecar.stop();
            acm.stop();
            agw.stop();
        }
    }
}
