/*
 * Builds Netty executor groups whose children are SentinelExecutors, each with its own session
 * from the factory, so every worker thread keeps a separate entry cache. The constructor passes
 * sessionFactory, protocolFactory and maxFrameSize as varargs, and newChild reads them back by
 * that position.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.MultithreadEventExecutorGroup;

import java.util.concurrent.Executor;

import org.apache.thrift.protocol.TProtocolFactory;

public class SentinelExecutorGroup extends MultithreadEventExecutorGroup {

    public SentinelExecutorGroup(int nThreads, SentinelRpcSessionFactory sessionFactory,
            TProtocolFactory protocolFactory, final int maxFrameSize) {
        super(nThreads, new NettyThreadFactory("sentinel-work"),
                sessionFactory, protocolFactory, maxFrameSize);
    }

    @Override
    protected EventExecutor newChild(Executor executor, Object... args) throws Exception {
        SentinelRpcSession session = ((SentinelRpcSessionFactory) args[0]).getSession();
        TProtocolFactory protocolFactory = (TProtocolFactory) args[1];
        int maxFrameSize = (int) args[2];
        return new SentinelExecutor(this, executor, session, protocolFactory, maxFrameSize);
    }

    @Override
    public SentinelExecutor next() {
        return (SentinelExecutor) super.next();
    }
}
