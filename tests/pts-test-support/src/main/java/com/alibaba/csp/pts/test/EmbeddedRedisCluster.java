/*
 * Starts three cluster-mode redis-server child processes, waits until each answers ping, joins
 * them as masters with redis-cli --cluster create, then waits until each reports cluster_state:ok.
 * The constructor repeats this whole start up to three times, stopping the nodes between tries.
 * The nodes list and ports array are filled by start and read by await, getPorts and stopNodes.
 * Every redis-cli call writes its output to the same cli.out file in the directory, so calls must
 * not overlap.
 */
package com.alibaba.csp.pts.test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A Redis Cluster of three masters on 127.0.0.1 (free ports), run by the machine's redis-server and
 * redis-cli, files in a temporary directory; stop it with {@link #stop()}.
 */
public final class EmbeddedRedisCluster {

    private final File dir;
    private final List<Process> nodes = new ArrayList<Process>();
    private final int[] ports = new int[3];

    /** Starts the cluster; a failed start (e.g. a port taken meanwhile) is tried again on other ports. */
    public EmbeddedRedisCluster() throws Exception {
        dir = Files.createTempDirectory("pts-redis-cluster").toFile();
        // Attempts 1 and 2 only stop the nodes and reuse the directory; on attempt 3, stop also
        // deletes the directory before the error is rethrown.
        for (int attempt = 1; ; attempt++) {
            try {
                start();
                return;
            } catch (Exception | AssertionError e) {
                stopNodes();
                if (attempt == 3) {
                    stop();
                    throw e;
                }
            }
        }
    }

    private void start() throws Exception {
        List<String> create = new ArrayList<String>(Arrays.asList("redis-cli", "--cluster", "create"));
        // All six sockets are open at once, so the ports are distinct: the first three become
        // client ports and the last three cluster bus ports. They are closed before redis binds
        // them, so another process may take one meanwhile, and the retry covers that.
        ServerSocket[] free = new ServerSocket[2 * ports.length];
        for (int i = 0; i < free.length; i++) {
            free[i] = new ServerSocket(0);
        }
        for (ServerSocket socket : free) {
            socket.close();
        }
        for (int i = 0; i < ports.length; i++) {
            ports[i] = free[i].getLocalPort();
            String port = String.valueOf(ports[i]);
            nodes.add(new ProcessBuilder("redis-server", "--cluster-enabled", "yes", "--port", port,
                "--cluster-port", String.valueOf(free[ports.length + i].getLocalPort()), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no", "--cluster-config-file", dir + "/nodes-" + port + ".conf",
                "--daemonize", "no").redirectErrorStream(true).redirectOutput(new File(dir, port + ".log")).start());
            create.add("127.0.0.1:" + port);
        }
        for (int i = 0; i < ports.length; i++) {
            await(i, "PONG", "ping");
        }
        create.addAll(Arrays.asList("--cluster-replicas", "0", "--cluster-yes"));
        // 16384 is the fixed slot count of Redis Cluster, and with zero replicas it is split over
        // the three masters.
        if (!cli(create).contains("All 16384 slots covered")) {
            throw new AssertionError("redis-cli --cluster create failed");
        }
        for (int i = 0; i < ports.length; i++) {
            await(i, "cluster_state:ok", "cluster", "info");
        }
    }

    /** The ports of the three masters on 127.0.0.1. */
    public int[] getPorts() {
        // A copy, so callers cannot change the ports that await uses.
        return ports.clone();
    }

    /** Stops the nodes and deletes their directory. */
    public void stop() throws InterruptedException {
        stopNodes();
        File[] files = dir.listFiles();
        // listFiles gives null when the directory is missing or unreadable; the empty array turns
        // that into no deletions.
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        dir.delete();
    }

    private void stopNodes() throws InterruptedException {
        for (Process node : nodes) {
            node.destroy();
            // Each node first gets a normal termination and five seconds to exit, and is killed
            // forcibly only after that.
            if (!node.waitFor(5, TimeUnit.SECONDS)) {
                node.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        }
        nodes.clear();
    }

    private void await(int node, String expected, String... command) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        List<String> args = new ArrayList<String>(Arrays.asList("redis-cli", "-p", String.valueOf(ports[node])));
        args.addAll(Arrays.asList(command));
        while (!cli(args).contains(expected)) {
            // A dead node ends the wait at once instead of after the full 20 seconds.
            if (!nodes.get(node).isAlive() || System.currentTimeMillis() > deadline) {
                throw new AssertionError("redis on " + ports[node] + " gave no " + expected);
            }
            Thread.sleep(100);
        }
    }

    private String cli(List<String> args) throws Exception {
        File out = new File(dir, "cli.out");
        // The output goes to a file, not a pipe, so a long reply cannot fill a pipe buffer and
        // stall redis-cli before waitFor returns.
        Process process = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(out).start();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("redis-cli did not finish: " + args);
        }
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }
}
