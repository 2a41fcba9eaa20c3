/*
 * Launches ExampleApp in a child JVM with a copy of the agent jar placed in a directory named
 * "agent home". It waits until the gateway has seen a heartbeat and the app has printed its
 * answer. It then checks the start message, the agent home the app reports, and that the sandbox
 * loaded one module. With the servlet plugin property unset, it also checks that no filter is
 * added and ApplicationContext is not transformed. The child's output is read on a background
 * thread into a list that the test thread polls.
 */
package com.taobao.csp.ahas.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.taobao.csp.ahas.stub.agw.AgwGatewayStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the example application with the agent jar, as the README does, against the gateway
 * stand-in; the servlet plugin's property is left unset there. The jar lies in a directory whose
 * name has a space.
 */
class AgentStartTest {

    @Test
    void agentStartsReachesTheGatewayAndLoadsTheSandboxModule(@TempDir Path logs) throws Exception {
        AgwGatewayStub gateway = new AgwGatewayStub(0);
        // The copy's path contains a space, so the agent-home check below passes only if the agent
        // resolves that space in its own location.
        Path agentJar = Files.copy(Paths.get(javaagent().substring("-javaagent:".length())),
            Files.createDirectories(logs.resolve("agent home")).resolve("ahas-agent-core.jar"));
        Process app = null;
        try {
            // Here the agent is given by -javaagent at launch. The app stays up for 15000 ms,
            // longer than the 12-second wait below.
            app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:" + agentJar,
                "-Dahas.log.path=" + logs, "-Dproject.name=example-app",
                "-Dahas.gateway.address=127.0.0.1:" + gateway.getPort(),
                "-cp", System.getProperty("java.class.path"), ExampleApp.class.getName(), "15000")
                .redirectErrorStream(true).start();
            List<String> output = collect(app);

            // Waits up to 12 seconds for both a heartbeat and the app's answer; the asserts below
            // name whatever is missing.
            long deadline = System.currentTimeMillis() + 12000;
            while ((gateway.received("heartbeat").isEmpty() || !output.contains("example app answer: hello"))
                && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertFalse(gateway.received("register").isEmpty(), "registered at the gateway");
            assertFalse(gateway.received("heartbeat").isEmpty(), "heartbeats at the gateway");
            assertTrue(output.toString().contains("AHAS Java agent start cost"), output.toString());
            assertTrue(output.contains("example app answer: hello"), output.toString());
            // ExampleApp prints the pts.agentHome property, which is expected to be the directory
            // holding the copied jar.
            assertTrue(output.contains("example app agent home: " + agentJar.getParent()), output.toString());

            File sandboxLog = new File(logs.toFile(), "ahas/ahas-sandbox.log");
            AgentTestSupport.awaitLine(sandboxLog, "loaded 1 module in module-jar=");
            // property off: the plugin is seen, not registered, and nothing is woven for it
            AgentTestSupport.awaitLine(sandboxLog, "Sentinel plugin disabled: com.taobao.csp.ahas.service.servlet.ServletContextAspectPlugin");
            assertTrue(output.contains("example app filters: []"), output.toString());
            // No transform of ApplicationContext appears in the log, so nothing was woven for the
            // disabled plugin.
            assertFalse(AgentTestSupport.lines(sandboxLog).toString().contains("transform org/apache/catalina/core/ApplicationContext "));
        } finally {
            if (app != null) {
                app.destroy();
            }
            gateway.stop();
        }
    }

    private static String javaagent() {
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-javaagent:")) {
                // Returns the whole argument, prefix included; the caller strips the prefix
                // itself.
                return arg;
            }
        }
        throw new IllegalStateException("this test runs with the agent attached");
    }

    private static List<String> collect(final Process process) {
        // A copy-on-write list lets the test thread read while the reader thread appends.
        final List<String> lines = new CopyOnWriteArrayList<String>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    // The loop ends at end of stream, when the process exits; a read error also
                    // ends the thread quietly.
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    // the process ended
                }
            }
        });
        // The thread is a daemon, so a reader still blocked on the stream does not keep the test
        // JVM alive.
        reader.setDaemon(true);
        reader.start();
        return lines;
    }
}
