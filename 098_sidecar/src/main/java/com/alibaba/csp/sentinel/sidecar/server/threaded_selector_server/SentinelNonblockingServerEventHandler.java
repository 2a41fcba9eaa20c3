/*
 * Closes the per-connection session when the threaded-selector server deletes a connection's
 * context; the other callbacks do nothing.
 */
package com.alibaba.csp.sentinel.sidecar.server.threaded_selector_server;

import com.alibaba.csp.sentinel.sidecar.app.SentinelRpcSession;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.ServerContext;
import org.apache.thrift.server.TServerEventHandler;
import org.apache.thrift.transport.TTransport;
import org.springframework.stereotype.Component;

@Component
public class SentinelNonblockingServerEventHandler implements TServerEventHandler {

    @Override
    public void preServe() {
        //do nothing
    }

    /**
     * Returns no context, so deleteContext gets null and works only from the protocols.
     */
    @Override
    public ServerContext createContext(TProtocol input, TProtocol output) {
        //do nothing
        return null;
    }

    @Override
    public void processContext(ServerContext serverContext, TTransport inputTransport, TTransport outputTransport) {
        //do nothing
    }

    @Override
    public void deleteContext(ServerContext serverContext, TProtocol input, TProtocol output) {
        // The input protocol must sit on a SentinelNonblockingRpcSessionTransport, as the config's
        // input transport factory ensures; otherwise the cast throws.
        TTransport inTrans = input.getTransport();
        SentinelRpcSession session = ((SentinelNonblockingRpcSessionTransport)inTrans).getSession();
        session.close();
    }
}
