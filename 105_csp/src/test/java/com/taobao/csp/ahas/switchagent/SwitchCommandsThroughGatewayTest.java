package com.taobao.csp.ahas.switchagent;

import com.taobao.csp.ahas.service.client.AgentClientInfoService;
import com.taobao.csp.ahas.service.transport.AgentTransportService;
import com.taobao.csp.ahas.stub.acm.AcmServerStandIn;
import com.taobao.csp.ahas.stub.agw.AgwGatewayStub;
import com.taobao.csp.switchcenter.core.SwitchManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The switch service started against the gateway and config-centre stand-ins: switch commands put
 * into the gateway reach the agent's handlers under the names the service registers.
 */
class SwitchCommandsThroughGatewayTest {

    private static AgwGatewayStub gateway;
    private static AcmServerStandIn acm;

    public static class DemoSwitch {
        public static String mode = "off";
    }

    @BeforeAll
    static void start() throws Exception {
        gateway = new AgwGatewayStub(0);
        acm = new AcmServerStandIn("127.0.0.1");
        acm.setMaxHoldMillis(500L);
        acm.start(0);
        File tmp = new File("target/acm-client");
        System.setProperty("JM.LOG.PATH", tmp.getAbsolutePath());
        System.setProperty("JM.SNAPSHOT.PATH", tmp.getAbsolutePath());
        System.setProperty("ahas.gateway.address", "127.0.0.1:" + gateway.getPort());
        System.setProperty("ahas.acm.endpoint", "127.0.0.1");
        System.setProperty("address.server.port", String.valueOf(acm.getPort()));
        System.setProperty("project.name", "switch-app");
        System.setProperty("ahas.switch.agent.plugin.group.enabled", "true");
        new AgentClientInfoService().start();
        new AgentTransportService().start();
        new DefaultSwitchService().start();
        SwitchManager.init("switch-app", DemoSwitch.class);
    }

    @AfterAll
    static void stop() {
        gateway.stop();
        acm.stop();
    }

    private static Map<String, Object> command(String handler, String... kv) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        Map<String, Object> answer = gateway.awaitAnswer(gateway.putCommand(handler, null, params), 10000L);
        assertNotNull(answer, "no answer to " + handler);
        assertEquals("true", String.valueOf(answer.get("success")), String.valueOf(answer.get("error")));
        return answer;
    }

    @Test
    void switchCommandsReachTheAgentThroughTheGateway() throws Exception {
        String name = DemoSwitch.class.getName() + ".mode";
        assertTrue(String.valueOf(command("switch.list").get("data")).contains(name));
        assertTrue(String.valueOf(command("switch.app").get("data")).contains("switch-app"));
        command("switch.set", "name", name, "value", "on");
        assertEquals("on", DemoSwitch.mode);
        assertEquals("on", command("switch.get", "name", name).get("data"));
    }
}
