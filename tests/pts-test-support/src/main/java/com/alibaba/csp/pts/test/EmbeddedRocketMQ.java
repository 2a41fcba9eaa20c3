package com.alibaba.csp.pts.test;

import java.io.File;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * An Apache RocketMQ 4 name server and broker started in the test's JVM (they serve 3.x, 4.x and ONS
 * clients), store under target/. The test module brings rocketmq-namesrv and rocketmq-broker in test scope.
 */
public final class EmbeddedRocketMQ {

    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final String namesrvAddr;

    /** Starts both on the host; with autoCreateTopic the broker also creates the topics it is sent to. */
    public EmbeddedRocketMQ(String host, boolean autoCreateTopic) throws Exception {
        // as BrokerStartup does: the name server reads the broker's registration by this version
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        File store = new File("target/rocketmq-" + System.nanoTime());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(AgentTestSupport.freePort());
        namesrv = new NamesrvController(new NamesrvConfig(), namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        namesrvAddr = host + ":" + namesrvNetty.getListenPort();
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(namesrvAddr);
        brokerConfig.setBrokerIP1(host);
        if (autoCreateTopic) {
            brokerConfig.setAutoCreateTopicEnable(true);
        }
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(AgentTestSupport.freePort());
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store.getPath());
        storeConfig.setStorePathCommitLog(new File(store, "commitlog").getPath());
        storeConfig.setMappedFileSizeCommitLog(4 * 1024 * 1024);
        storeConfig.setMappedFileSizeConsumeQueue(6000);
        storeConfig.setHaListenPort(AgentTestSupport.freePort());
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new AssertionError("the embedded broker did not initialize");
        }
        broker.start();
    }

    /** Creates the topic (one read/write queue) and registers it with the name server. */
    public void createTopic(String topic) {
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 1, 1, PermName.PERM_READ | PermName.PERM_WRITE));
        broker.registerBrokerAll(true, false, true);
    }

    public String getNamesrvAddr() {
        return namesrvAddr;
    }

    public void shutdown() {
        broker.shutdown();
        namesrv.shutdown();
    }
}
