package com.alibaba.csp.sentinel.plugin.spring.switchstater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.ahas.switchcenter.anotation.Switch;
import com.taobao.csp.ahas.stub.acm.AcmServerStandIn;
import com.taobao.csp.ahas.stub.agw.AgwGatewayStub;
import com.taobao.csp.switchcenter.annotation.NameSpace;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * A small Spring Boot application started with the agent (switch plugins on) against the gateway and
 * config-centre stand-ins: its @ConfigurationProperties bean becomes switches through the plugin, and
 * switch commands put into the gateway read and set its switches.
 */
class SpringPropertySwitchPluginTest {

    private static final String APP = "switch-app";

    /**
     * The data id the stored switch values are put under; it is built from the name the child gets
     * as project.name.
     */
    private static final String DATA_ID = APP + "-stub-user-default";

    @Configuration
    @EnableAutoConfiguration
    @Import({DemoProperties.class, Flags.class})
    public static class App {

        // args[0] is how long, in milliseconds, the child stays alive after printing the line the
        // test waits for.
        public static void main(String[] args) throws Exception {
            // a stored value is set into the bean while it is created: Spring Boot 2.6+ needs early references
            new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE)
                .properties("demo.timeout=5", "spring.main.allow-circular-references=true").run();
            System.out.println("switch app started");
            Thread.sleep(Long.parseLong(args[0]));
        }
    }

    @ConfigurationProperties(prefix = "demo")
    public static class DemoProperties {
        /**
         * Starts at 1, is bound to 5 from demo.timeout, and is expected to read 6 once the stored
         * value is applied.
         */
        private int timeout = 1;

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }
    }

    @Switch
    @NameSpace(nameSpace = "flags")
    public static class Flags {
        /**
         * False until the switch.set command in the test turns it on in the child.
         */
        public static boolean enabled = false;
    }

    @Test
    void propertiesBeanBecomesSwitchesAndGatewayCommandsReadAndSetThem(@TempDir Path logs) throws Exception {
        AgwGatewayStub gateway = new AgwGatewayStub(0);
        AcmServerStandIn acm = new AcmServerStandIn("127.0.0.1");
        acm.setMaxHoldMillis(500L);
        acm.start(0);
        // Stored before the child starts, so demo.timeout 6 is already there when the child's
        // plugin starts.
        acm.put(DATA_ID, "ahas-switch", "stub-tenant", "{\"demo.timeout\":\"6\"}");
        Process app = null;
        try {
            // Same java binary and class path as the test, the test's own -javaagent argument, log
            // paths in the temporary directory, and 30000 ms for the child's sleep.
            app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", javaagent(),
                "-Dahas.log.path=" + logs, "-DJM.LOG.PATH=" + logs, "-DJM.SNAPSHOT.PATH=" + logs,
                "-Dproject.name=" + APP, "-Dahas.switch.agent.plugin.group.enabled=true",
                "-Dahas.gateway.address=127.0.0.1:" + gateway.getPort(),
                "-Dahas.acm.endpoint=127.0.0.1", "-Daddress.server.port=" + acm.getPort(),
                "-cp", System.getProperty("java.class.path"), App.class.getName(), "30000")
                .redirectErrorStream(true).start();
            List<String> output = collect(app);
            // Polls every 100 ms for up to 20 s, giving up early if the child exits.
            long deadline = System.currentTimeMillis() + 20000;
            while (!output.contains("switch app started") && app.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertTrue(output.contains("switch app started"), output.toString());

            // the plugin registered the bound bean's fields and handed them to the switch service, which
            // applied the stored value; the @Switch class came through the starter
            String list = String.valueOf(command(gateway, "switch.list").get("data"));
            assertTrue(list.contains("demo.timeout") && list.contains("flags.enabled"), list);
            assertEquals("6", command(gateway, "switch.get", "name", "demo.timeout").get("data"), output.toString());

            command(gateway, "switch.set", "name", "flags.enabled", "value", "true");
            assertEquals("true", command(gateway, "switch.get", "name", "flags.enabled").get("data"));

            // and follows the stored value when it changes
            acm.put(DATA_ID, "ahas-switch", "stub-tenant", "{\"demo.timeout\":\"7\",\""
                + Long.MAX_VALUE + "\":\"[{\\\"name\\\":\\\"demo.timeout\\\",\\\"lastModifiedTime\\\":100}]\"}");
            deadline = System.currentTimeMillis() + 10000;
            Object timeout;
            // The do-while makes at least one read after a 200 ms pause, then repeats until 7
            // appears or 10 s pass.
            do {
                Thread.sleep(200);
                timeout = command(gateway, "switch.get", "name", "demo.timeout").get("data");
            } while (!"7".equals(timeout) && System.currentTimeMillis() < deadline);
            assertEquals("7", timeout, output.toString());
        } finally {
            if (app != null) {
                app.destroy();
            }
            gateway.stop();
            acm.stop();
        }
    }

    /**
     * kv holds name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
     * name.
     */
    private static Map<String, Object> command(AgwGatewayStub gateway, String handler, String... kv)
        throws InterruptedException {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        // Waits up to 10 s; a null answer fails the next assertion, and a success value that is
        // not "true" puts the answer's error in the failure message.
        Map<String, Object> answer = gateway.awaitAnswer(gateway.putCommand(handler, null, params), 10000L);
        assertNotNull(answer, "no answer to " + handler);
        assertEquals("true", String.valueOf(answer.get("success")), String.valueOf(answer.get("error")));
        return answer;
    }

    /**
     * Returns the test JVM's -javaagent argument unchanged, so the child runs the same agent jar
     * and options.
     */
    private static String javaagent() {
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-javaagent:")) {
                return arg;
            }
        }
        throw new IllegalStateException("this test runs with the agent attached");
    }

    /**
     * Starts the reader and returns at once: the list fills as lines arrive, and the copy-on-write
     * list lets the test thread call contains while the reader appends.
     */
    private static List<String> collect(final Process process) {
        final List<String> lines = new CopyOnWriteArrayList<String>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    // the process ended
                }
            }
        });
        // Daemon, so a reader still blocked in readLine does not keep the test JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        return lines;
    }
}
