package com.alibaba.csp.sentinel.sidecar.app;

import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * Netty thread factory of the sidecar's pools; threads are named "&lt;poolName&gt;-&lt;pool&gt;-&lt;thread&gt;",
 * so each pool can be picked out in thread dumps.
 */
public class NettyThreadFactory extends DefaultThreadFactory {

    public NettyThreadFactory(String poolName) {
        super(poolName);
    }
}
