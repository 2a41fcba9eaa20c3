/*
 * Framed transport for the threaded-selector server that pairs each connection with a fresh
 * SentinelRpcSession and one SentinelRpc.Processor over it. The server uses its Factory as input
 * transport factory; SentinelNonblockingRpcProcessorFactory then reads the processor back, and
 * SentinelNonblockingServerEventHandler reads the session back to close it. Unlike the thread-pool
 * variant, no shared cache is involved.
 */
package com.alibaba.csp.sentinel.sidecar.server.threaded_selector_server;

import com.alibaba.csp.sentinel.sidecar.app.SentinelRpcSession;
import com.alibaba.csp.sentinel.sidecar.rpc.SentinelRpc;

import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TFastFramedTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportFactory;

/**
 * {@link SentinelRpc.Iface} 对象与 {@link TTransport} 绑定。
 */
public class SentinelNonblockingRpcSessionTransport extends TFastFramedTransport {

    public static class Factory extends TTransportFactory {

        private final int initialCapacity;
        private final int maxLength;

        public Factory() {
            this(1024, 16384000);
        }

        public Factory(int initialCapacity) {
            this(initialCapacity, 16384000);
        }

        public Factory(int initialCapacity, int maxLength) {
            this.initialCapacity = initialCapacity;
            this.maxLength = maxLength;
        }

        @Override
        public TTransport getTransport(TTransport trans) {
            // Each wrapped transport gets its own new session, so nothing needs to be looked up or
            // removed.
            SentinelRpcSession session = new SentinelRpcSession();
            return new SentinelNonblockingRpcSessionTransport(trans, session, initialCapacity, maxLength);
        }
    }

    private final SentinelRpcSession session;
    private final TProcessor processor;

    public SentinelNonblockingRpcSessionTransport(TTransport underlying, SentinelRpcSession session) {
        this(underlying, session, 1024, 16384000);
    }

    public SentinelNonblockingRpcSessionTransport(TTransport underlying, SentinelRpcSession session, int initialBufferCapacity) {
        this(underlying, session, initialBufferCapacity, 16384000);
    }

    public SentinelNonblockingRpcSessionTransport(TTransport underlying, SentinelRpcSession session, int initialBufferCapacity, int maxLength) {
        super(underlying, initialBufferCapacity, maxLength);
        this.session = session;

        // Built once here so that getProcessor returns the same processor, bound to this session,
        // for every request on the transport.
        this.processor = new SentinelRpc.Processor(session);
    }

    public SentinelRpcSession getSession() {
        return session;
    }

    public TProcessor getProcessor() {
        return processor;
    }

    @Override
    public void close() {
        super.close();
    }

}
