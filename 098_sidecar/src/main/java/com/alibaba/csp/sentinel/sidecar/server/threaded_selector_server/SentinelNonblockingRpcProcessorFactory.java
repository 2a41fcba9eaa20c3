/*
 * Returns the processor already built into each session transport instead of making a new one, so
 * every call on a connection reaches the same session.
 */
package com.alibaba.csp.sentinel.sidecar.server.threaded_selector_server;

import com.alibaba.csp.sentinel.sidecar.rpc.SentinelRpc;

import org.apache.thrift.TAsyncProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TProcessorFactory;
import org.apache.thrift.transport.TTransport;
import org.springframework.stereotype.Service;

@Service
public class SentinelNonblockingRpcProcessorFactory extends TProcessorFactory {

    public SentinelNonblockingRpcProcessorFactory() {
        super(null);
    }

    @Override
    public TProcessor getProcessor(TTransport trans) {
        // The cast requires the server's input transport factory to be
        // SentinelNonblockingRpcSessionTransport.Factory; any other transport fails with
        // ClassCastException.
        return ((SentinelNonblockingRpcSessionTransport)trans).getProcessor();
    }

    @Override
    public boolean isAsyncProcessor() {
        return TAsyncProcessor.class.isAssignableFrom(SentinelRpc.Processor.class);
    }
}
