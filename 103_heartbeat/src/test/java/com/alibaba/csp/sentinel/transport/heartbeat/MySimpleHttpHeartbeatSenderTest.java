package com.alibaba.csp.sentinel.transport.heartbeat;

import com.alibaba.csp.sentinel.heartbeat.HeartbeatSenderProvider;
import com.alibaba.csp.sentinel.transport.HeartbeatSender;
import com.alibaba.csp.sentinel.transport.config.TransportConfig;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A loopback HTTP server plays the Sentinel dashboard; HOST and PORT_8719 come from the surefire
 * configuration.
 */
class MySimpleHttpHeartbeatSenderTest {

    @Test
    void dashboardSeesAdvertisedHostAndPort() throws Exception {
        Map<String, String> beat = new HashMap<>();
        HttpServer dashboard = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dashboard.createContext("/registry/machine", exchange -> {
            try (Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8")) {
                for (String pair : in.useDelimiter("\\A").next().split("&")) {
                    String[] kv = pair.split("=", 2);
                    beat.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        dashboard.start();
        try {
            // Read once by SentinelConfig, so it is set before any Sentinel class loads.
            System.setProperty("csp.sentinel.dashboard.server", "127.0.0.1:" + dashboard.getAddress().getPort());
            // Stands for the command center having bound its port; no beat is sent before that.
            TransportConfig.setRuntimePort(8719);

            HeartbeatSender sender = HeartbeatSenderProvider.getHeartbeatSender();
            assertInstanceOf(MySimpleHttpHeartbeatSender.class, sender);
            assertTrue(sender.sendHeartbeat());
            assertEquals(System.getenv("HOST"), beat.get("hostname"));
            assertEquals(System.getenv("PORT_8719"), beat.get("port"));
        } finally {
            dashboard.stop(0);
        }
    }
}
