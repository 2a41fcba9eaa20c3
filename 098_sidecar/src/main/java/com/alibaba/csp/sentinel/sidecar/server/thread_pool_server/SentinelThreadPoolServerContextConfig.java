/*
 * Builds the deprecated blocking Thrift server: a server socket on the configured port, a session
 * transport factory, and a TThreadPoolServer that ties them to SentinelRpcProcessorFactory. Per
 * connection, the processor factory caches a session for the client transport and the output
 * transport factory removes it, so each session passes from processor to output transport. The
 * bean names match those of the threaded-selector config.
 */
package com.alibaba.csp.sentinel.sidecar.server.thread_pool_server;

import com.alibaba.csp.sentinel.sidecar.app.config.SentinelSidecarProperties;

import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Deprecated
@Configuration
@ComponentScan
public class SentinelThreadPoolServerContextConfig {

    @Autowired
    private SentinelSidecarProperties sidecarProperties;

    @Bean(name = "sentinelRpcServerTransport")
    protected TServerTransport sentinelRpcServerTransport()
        throws TTransportException {

        int port = sidecarProperties.getPort();
        // Listens on the port from the properties only; the configured socket address is not used
        // here.
        TServerTransport serverTransport = new TServerSocket(port);
        return serverTransport;
    }

    @Bean(name = "sentinelRpcSessionTransportFactory")
    protected SentinelRpcSessionTransport.Factory sentinelRpcSessionTransportFactory() {
        // Initial buffer of 1024 bytes; maxFrameSize is passed on as the maximum frame length.
        SentinelRpcSessionTransport.Factory factory =
            new SentinelRpcSessionTransport.Factory(1024, sidecarProperties.maxFrameSize);
        return factory;
    }

    @Bean(name = "sentinelThriftServer")
    protected TThreadPoolServer sentinelRpcServer(
        @Qualifier("sentinelRpcServerTransport") TServerTransport serverTransport,
        SentinelRpcProcessorFactory processorFactory,
        @Qualifier("sentinelRpcFramedTransportFactory") TTransportFactory framedTransportFactory,
        @Qualifier("sentinelRpcSessionTransportFactory") TTransportFactory outputTransportFactory
        ) {

        TThreadPoolServer.Args args = new TThreadPoolServer.Args(serverTransport);
        args.processorFactory(processorFactory);
        // The input side uses the plain framed factory named sentinelRpcFramedTransportFactory,
        // while the output side uses the session transport, whose close also closes the session.
        args.inputTransportFactory(framedTransportFactory);
        args.outputTransportFactory(outputTransportFactory);

        TThreadPoolServer server = new TThreadPoolServer(args);
        return server;
    }
}
