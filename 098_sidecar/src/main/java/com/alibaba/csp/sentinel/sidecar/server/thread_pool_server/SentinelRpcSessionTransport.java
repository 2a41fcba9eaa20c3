/*
 * Framed transport that carries a SentinelRpcSession and closes it with the connection. Its
 * Factory, used as the thread-pool server's output transport factory, pulls the session that
 * SentinelRpcProcessorFactory cached for the same client out of SentinelRpcSessionFactory, so the
 * cache entry lives only between building the processor and building this transport.
 */
package com.alibaba.csp.sentinel.sidecar.server.thread_pool_server;

import com.alibaba.csp.sentinel.sidecar.app.SentinelRpcSession;

import org.apache.thrift.transport.TFastFramedTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SentinelRpcSessionTransport extends TFastFramedTransport {

    public static class Factory extends TTransportFactory {
        /**
         * Filled by Spring when the factory is registered as a bean, as the thread-pool config
         * does.
         */
        @Autowired
        private SentinelRpcSessionFactory sessionFactory;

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
            // Throws IllegalStateException if getProcessor has not yet run for this transport.
            SentinelRpcSession session = sessionFactory.removeSession(trans);
            return new SentinelRpcSessionTransport(trans, session, initialCapacity, maxLength);
        }
    }

    private final SentinelRpcSession session;

    public SentinelRpcSessionTransport(TTransport underlying, SentinelRpcSession session) {
        this(underlying, session, 1024, 16384000);
    }

    public SentinelRpcSessionTransport(TTransport underlying, SentinelRpcSession session, int initialBufferCapacity) {
        this(underlying, session, initialBufferCapacity, 16384000);
    }

    public SentinelRpcSessionTransport(TTransport underlying, SentinelRpcSession session, int initialBufferCapacity, int maxLength) {
        super(underlying, initialBufferCapacity, maxLength);
        this.session = session;
    }

    @Override
    public void close() {
        // Closing the transport also closes its session, after the framed transport itself is
        // closed.
        super.close();
        session.close();
    }

}
