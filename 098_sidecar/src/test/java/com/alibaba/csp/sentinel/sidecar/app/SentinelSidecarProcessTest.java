/*
 * Launches the sidecar's main in a child JVM with this test's class path and checks it from
 * outside. It checks the text printed for --help and --version with exit status 0, a clean exit 0
 * once the quit command arrives on stdin as an nginx channel message, and exit status 2 when the
 * extension info names no supported module. Each child's stderr goes to a log file under target,
 * and each test kills its child in a finally block.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sidecar started by its main in a JVM of its own, as nginx starts it.
 */
class SentinelSidecarProcessTest {

    /**
     * Builds the child command from this JVM's java.home and java.class.path, so the child runs
     * the same classes, with logs kept under target and root logging at WARN; the extra args
     * follow the main class.
     */
    private static Process start(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dcsp.sentinel.log.dir=target/csp-logs", "-Dapp.home=target", "-Dlogging.level.root=WARN",
                "-cp", System.getProperty("java.class.path"), SentinelSidecar.class.getName()));
        command.addAll(Arrays.asList(args));
        // Only stderr is redirected; stdout and stdin stay pipes, which the tests read and write.
        return new ProcessBuilder(command).redirectError(new File("target/sidecar-process.log")).start();
    }

    @Test
    void helpAndVersionArePrinted() throws Exception {
        Process help = start("--help");
        // toString reads until the child closes stdout, so the whole help text is compared before
        // the exit status is awaited.
        assertEquals(SentinelSidecarOptions.HelpText, IOUtils.toString(help.getInputStream(), StandardCharsets.UTF_8));
        assertEquals(0, help.waitFor());

        Properties properties = new Properties();
        try (InputStream in = SentinelSidecar.class.getResourceAsStream("/application.properties")) {
            properties.load(in);
        }
        Process version = start("--version");
        String out = IOUtils.toString(version.getInputStream(), StandardCharsets.UTF_8);
        // The expected version is the one in the application.properties on this class path,
        // followed by a single newline.
        assertEquals(properties.getProperty("ahas.sidecar.version") + "\n", out);
        assertEquals(0, version.waitFor());
    }

    @Test
    void quitOnTheNginxChannelEndsTheSidecar() throws Exception {
        int port = SidecarRunner.freePort();
        Process sidecar = start("--local", "--port=" + port, "--nginx.channel=0:16:8:4");
        try {
            // connect retries until the RPC port accepts, so the quit goes out only once the
            // sidecar listens; the socket itself is closed at once.
            SidecarRunner.connect(port).close();
            // A 16-byte message in native byte order, zero except for the quit command's code at
            // byte offset 8; its layout must agree with the --nginx.channel value passed at start.
            ByteBuffer quit = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder());
            quit.putInt(8, NginxChannel.Command.NGX_CMD_QUIT.code);
            OutputStream channel = sidecar.getOutputStream();
            channel.write(quit.array());
            channel.flush();
            assertTrue(sidecar.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, sidecar.exitValue());
        } finally {
            // Runs whether or not the asserts pass, so a hung child does not outlive the test.
            sidecar.destroyForcibly();
        }
    }

    @Test
    void withoutASupportedNginxModuleTheSidecarExits() throws Exception {
        // Two extension infos: an empty object, and one naming the nginx flavor with module
        // version 1.2.0. Neither lets the sidecar run: each child must end within 20 s with status
        // 2.
        for (String info : new String[] {"{}", "{\"nginxFlavor\":\"nginx\",\"nginxSentinelModuleVersion\":\"1.2.0\"}"}) {
            Process sidecar = start("--app=shop", "--port=" + SidecarRunner.freePort(), "--extension-info=" + info);
            try {
                assertTrue(sidecar.waitFor(20, TimeUnit.SECONDS));
                assertEquals(2, sidecar.exitValue());
            } finally {
                sidecar.destroyForcibly();
            }
        }
    }
}
