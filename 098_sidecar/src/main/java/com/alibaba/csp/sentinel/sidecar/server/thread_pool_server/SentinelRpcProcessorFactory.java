/*
 * Hands the thread-pool Thrift server a new SentinelRpc processor per client transport, bound to
 * the session SentinelRpcSessionFactory keeps for that transport. Calling getProcessor first is
 * what creates the session that the output transport factory later takes out.
 */
package com.alibaba.csp.sentinel.sidecar.server.thread_pool_server;

import com.alibaba.csp.sentinel.sidecar.app.SentinelRpcSession;
import com.alibaba.csp.sentinel.sidecar.rpc.SentinelRpc;

import org.apache.thrift.TAsyncProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TProcessorFactory;
import org.apache.thrift.transport.TTransport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SentinelRpcProcessorFactory extends TProcessorFactory {

    @Autowired
    private SentinelRpcSessionFactory sessionFactory;

    public SentinelRpcProcessorFactory() {
        // No shared processor is given to the parent, since getProcessor builds one per transport.
        super(null);
    }

    @Override
    public TProcessor getProcessor(TTransport trans) {
        SentinelRpcSession session = sessionFactory.createOrGetSession(trans);
        return new SentinelRpc.Processor(session);
    }

    @Override
    public boolean isAsyncProcessor() {
        // Reports async only if the processor class implements TAsyncProcessor.
        return TAsyncProcessor.class.isAssignableFrom(SentinelRpc.Processor.class);
    }
}
