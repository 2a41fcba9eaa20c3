/*
 * Starts a second JVM without the agent and waits until it prints its ready line. It then loads
 * the agent jar this test JVM runs with into that process through the attach API. Finally it
 * checks that the registration reaching the AgwGatewayStub carries the application name given in
 * the agent argument "project.name=attached-app".
 */
package com.taobao.csp.ahas.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tools.attach.VirtualMachine;
import com.taobao.csp.ahas.stub.agw.AgwGatewayStub;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent loaded into a running application (agentmain): the application name comes from the
 * agent's arguments, as properties text, and reaches the gateway stand-in.
 */
class AgentAttachTest {

    /** An application started without the agent. */
    public static class IdleApp {
        /**
         * Prints the line the test waits for, then stays alive for args[0] milliseconds so there
         * is time to attach.
         */
        public static void main(String[] args) throws Exception {
            System.out.println("idle app ready");
            Thread.sleep(Long.parseLong(args[0]));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void attachedAgentTakesTheAppNameFromItsArguments(@TempDir Path logs) throws Exception {
        AgwGatewayStub gateway = new AgwGatewayStub(0);
        Path output = logs.resolve("app.out");
        Process app = null;
        try {
            // Output goes to a file with stderr merged into it, and the loop below rereads that
            // file until the ready line appears.
            app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dahas.log.path=" + logs,
                "-Dahas.gateway.address=127.0.0.1:" + gateway.getPort(), "-cp", System.getProperty("java.class.path"),
                IdleApp.class.getName(), "20000").redirectErrorStream(true).redirectOutput(output.toFile()).start();
            long ready = System.currentTimeMillis() + 10000;
            while (!new String(Files.readAllBytes(output), "UTF-8").contains("idle app ready")) {
                // Fails at once if the process has died, or once 10 seconds have passed.
                assertTrue(app.isAlive() && System.currentTimeMillis() < ready, "the application did not start");
                Thread.sleep(50);
            }
            // Attaches by process id. The detach in the finally block releases the connection even
            // when loadAgent throws.
            VirtualMachine vm = VirtualMachine.attach(String.valueOf(app.pid()));
            try {
                vm.loadAgent(agentJar(), "project.name=attached-app");
            } finally {
                vm.detach();
            }
            long deadline = System.currentTimeMillis() + 10000;
            // Polls every 100 ms for up to 10 seconds; the assert after the loop reports a
            // timeout.
            while (gateway.received("register").isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertFalse(gateway.received("register").isEmpty(), "registered at the gateway");
            // The "app" parameter of the first register call must be the name given in the agent
            // arguments.
            assertEquals("attached-app", ((Map<String, String>)gateway.received("register").get(0).get("params")).get("app"));
        } finally {
            if (app != null) {
                app.destroy();
            }
            gateway.stop();
        }
    }

    private static String agentJar() {
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-javaagent:")) {
                // Drops the prefix and any options after the first '=':
                // "-javaagent:/a/agent.jar=x" gives "/a/agent.jar".
                return arg.substring("-javaagent:".length()).split("=", 2)[0];
            }
        }
        throw new IllegalStateException("this test runs with the agent attached");
    }
}
