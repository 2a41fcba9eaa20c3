package com.alibaba.csp.pts.test;

import com.alibaba.csp.pts.config.datasource.DataSourceContainer;
import com.alibaba.csp.pts.config.event.ConfigUpdateEventListener;
import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.api.ServerTracer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pts.shade.io.opentracing.Span;

/**
 * Helpers of the tests that run with the agent attached ({@code -javaagent:ahas-agent-core.jar}).
 */
public final class AgentTestSupport {

    private static final long TIMEOUT_MS = 10000;

    private static DataSourceContainer container;
    private static String lastRules;

    private AgentTestSupport() {
    }

    /** The agent's log directory, {@code ahas.log.path}. */
    public static File logPath() {
        return new File(System.getProperty("ahas.log.path", System.getProperty("user.home") + "/logs"));
    }

    /**
     * Puts load-test rules (the JSON of README's pts section) in through the agent's configuration path
     * and returns once they are applied, e.g. {@code applyRules("{\"route\":{\"enableAgent\":true}}")}.
     */
    public static synchronized void applyRules(String json) throws IOException, InterruptedException {
        if (json.equals(lastRules)) {
            return;
        }
        File file = new File(logPath(), "pts/pts-config-test.json");
        file.getParentFile().mkdirs();
        final CountDownLatch applied = new CountDownLatch(1);
        RouteConfigManager.getInstance().registerListener(new ConfigUpdateEventListener() {
            @Override
            public void configUpdated() {
                applied.countDown();
            }
        });
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        if (container == null) {
            container = new DataSourceContainer(file.toURI().toString(), null);
            container.start(50);
        }
        if (!applied.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            throw new AssertionError("load-test rules not applied: " + json);
        }
        lastRules = json;
    }

    /**
     * Starts a server span on the current thread carrying the REDIRECT test marker, as a request of the
     * load-test engine would; end it with {@link #endTestTraffic(Span)}.
     */
    public static Span markTestTraffic() {
        ServerTracer tracer = TracerFactory.getServerTracer();
        return tracer.serverReceived(tracer.extractFromHeaders(
            Collections.singletonMap("X-PTS-Test", TestBagEnum.REDIRECT.getValue())), EmptyTracingHandler.getInstance());
    }

    public static void endTestTraffic(Span span) {
        TracerFactory.getServerTracer().serverSend(span, "00", EmptyTracingHandler.getInstance());
    }

    /** The trace id of the current thread's span, null without one. */
    public static String currentTraceId() {
        Span span = TracerFactory.getTracer().currentSpan();
        return span == null ? null : TracerFactory.getTracer().getTraceId(span);
    }

    /** Waits for a line of the trace digest ({@code <ahas.log.path>/pts/pts-trace-digest.log}). */
    public static String awaitDigest(String contains) throws IOException, InterruptedException {
        return awaitLine(new File(logPath(), "pts/pts-trace-digest.log"), contains);
    }

    /** Waits until the sandbox has woven the class (e.g. "java.util.concurrent.ThreadPoolExecutor"). */
    public static String awaitWoven(String className) throws IOException, InterruptedException {
        return awaitLine(new File(logPath(), "ahas/ahas-sandbox.log"), "transform " + className.replace('.', '/') + " finished");
    }

    /** Waits for a line of a file that contains the text, and returns it. */
    public static String awaitLine(File file, String contains) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            for (String line : lines(file)) {
                if (line.contains(contains)) {
                    return line;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no line with \"" + contains + "\" in " + file);
            }
            Thread.sleep(50);
        }
    }

    public static List<String> lines(File file) throws IOException {
        return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    /** Starts an HTTP server on 127.0.0.1 (a free port) serving the path with the handler; stop it with stop(0). */
    public static HttpServer httpServer(String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /** Answers the exchange with 200 and the text, and closes it. */
    public static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** A port free at the time of the call, for servers that must be told their port before they start. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
