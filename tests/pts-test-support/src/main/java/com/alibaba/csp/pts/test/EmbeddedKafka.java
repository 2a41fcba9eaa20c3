package com.alibaba.csp.pts.test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaServerStartable;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A ZooKeeper and a Kafka broker started in the test's JVM, data in a temporary directory. The test module
 * brings the broker (kafka_2.x, 0.11 to 2.4) in test scope.
 */
public final class EmbeddedKafka {

    private final ServerCnxnFactory zookeeper;
    private final KafkaServerStartable broker;
    private final String bootstrap;

    public EmbeddedKafka(String host) throws Exception {
        File dir = Files.createTempDirectory("pts-kafka").toFile();
        zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress(host, 0), 10);
        zookeeper.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500));
        bootstrap = host + ":" + AgentTestSupport.freePort();
        Properties config = new Properties();
        config.put("zookeeper.connect", host + ":" + zookeeper.getLocalPort());
        config.put("listeners", "PLAINTEXT://" + bootstrap);
        config.put("log.dirs", new File(dir, "kafka").getPath());
        config.put("offsets.topic.replication.factor", "1");
        config.put("group.initial.rebalance.delay.ms", "0");
        broker = KafkaServerStartable.fromProps(config);
        broker.startup();
    }

    /** host:port of the broker, for bootstrap.servers. */
    public String getBootstrap() {
        return bootstrap;
    }

    public void shutdown() {
        broker.shutdown();
        zookeeper.shutdown();
    }
}
