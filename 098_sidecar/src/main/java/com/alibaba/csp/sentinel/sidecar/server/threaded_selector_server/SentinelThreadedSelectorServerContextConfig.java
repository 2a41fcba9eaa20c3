/*
 * Builds the nonblocking Thrift server: a nonblocking server socket on the configured address, a
 * session transport factory, and a TThreadedSelectorServer wired to the processor factory and
 * event handler. Each connection's input transport carries its own session and processor; the
 * processor factory reads the processor from it, and the event handler closes the session when the
 * connection's context is deleted.
 */
package com.alibaba.csp.sentinel.sidecar.server.threaded_selector_server;

import com.alibaba.csp.sentinel.sidecar.app.config.SentinelSidecarProperties;

import java.net.InetSocketAddress;

import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class SentinelThreadedSelectorServerContextConfig {

    @Autowired
    private SentinelSidecarProperties sidecarProperties;

    @Bean(name = "sentinelRpcServerTransport")
    protected TNonblockingServerSocket sentinelRpcServerTransport()
        throws TTransportException {

        // The cast means getSockAddr must yield an InetSocketAddress here; a domain socket address
        // fails with ClassCastException.
        TNonblockingServerSocket serverTransport =
                new TNonblockingServerSocket((InetSocketAddress) sidecarProperties.getSockAddr());
        return serverTransport;
    }

    @Bean(name = "sentinelRpcSessionTransportFactory")
    protected SentinelNonblockingRpcSessionTransport.Factory sentinelRpcSessionTransportFactory() {
        SentinelNonblockingRpcSessionTransport.Factory factory =
                new SentinelNonblockingRpcSessionTransport.Factory(1024, sidecarProperties.maxFrameSize);
        return factory;
    }

    @Bean(name = "sentinelThriftServer")
    protected TThreadedSelectorServer sentinelRpcServer(
            @Qualifier("sentinelRpcServerTransport") TNonblockingServerSocket serverTransport,
            SentinelNonblockingRpcProcessorFactory processorFactory,
            @Qualifier("sentinelRpcSessionTransportFactory") TTransportFactory inputTransportFactory,
            @Qualifier("sentinelRpcFramedTransportFactory") TTransportFactory framedTransportFactory,
            SentinelNonblockingServerEventHandler eventHandler
    ) {
        TThreadedSelectorServer.Args args = new TThreadedSelectorServer.Args(serverTransport);
        args.processorFactory(processorFactory);
        // Input and output factories are the reverse of the thread-pool config: the session
        // transport wraps the input side, which the processor factory and event handler both cast
        // to, and the output side is only framed.
        args.inputTransportFactory(inputTransportFactory);
        args.outputTransportFactory(framedTransportFactory);
        // FAST_ACCEPT with a single selector thread; request handling runs on workerCount worker
        // threads.
        args.acceptPolicy(TThreadedSelectorServer.Args.AcceptPolicy.FAST_ACCEPT);
        args.selectorThreads(1);
        args.workerThreads(sidecarProperties.workerCount);

        TThreadedSelectorServer server = new TThreadedSelectorServer(args);

        server.setServerEventHandler(eventHandler);
        return server;
    }
}
