/*
 * Spring configuration for the sidecar's shared beans: a one-shot exit latch, the Thrift binary
 * protocol factory, a framed transport factory and the worker executor group. The transport
 * factory and the executor group both take the maximum frame size from the injected sidecar
 * properties, so one setting bounds frames on both paths. The Beans constants are bean names that
 * other configurations use with @Qualifier, for example appExited in the Netty server
 * configuration.
 */
package com.alibaba.csp.sentinel.sidecar.app.ctx;

import com.alibaba.csp.sentinel.sidecar.app.SentinelExecutorGroup;
import com.alibaba.csp.sentinel.sidecar.app.SentinelRpcSessionFactory;
import com.alibaba.csp.sentinel.sidecar.app.config.SentinelSidecarProperties;

import java.util.concurrent.CountDownLatch;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TFastFramedTransport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SentinelSidecarContextConfig {

    @Autowired
    private SentinelSidecarProperties sidecarProperties;

    public interface Beans {

        String sentinelRpcServer = "sentinelRpcServer";

        String appExited = "appExited";

        String sentinelRpcServerTransport = "sentinelRpcServerTransport";

        String sentinelRpcFramedTransportFactory = "sentinelRpcFramedTransportFactory";

        String sentinelRpcSessionTransportFactory = "sentinelRpcSessionTransportFactory";

        String sentinelThriftServer = "sentinelThriftServer";
    }

    @Bean(name = Beans.appExited)
    protected CountDownLatch appExited() {
        // A count of one means a single countDown releases every waiter, and any later await
        // returns at once.
        return new CountDownLatch(1);
    }

    @Bean
    protected TProtocolFactory thriftProtocolFactory() {
        // use binary protocol by default.
        return new TBinaryProtocol.Factory();
    }

    @Bean(name = Beans.sentinelRpcFramedTransportFactory)
    protected TFastFramedTransport.Factory sentinelRpcFramedTransportFactory() {
        // Frame buffers start at 1024 bytes and may grow up to maxFrameSize; the transport rejects
        // a frame longer than that.
        TFastFramedTransport.Factory factory = new TFastFramedTransport.Factory(1024, sidecarProperties.maxFrameSize);
        return factory;
    }


    @Bean
    protected SentinelExecutorGroup sentinelExecutorGroup(
            SentinelRpcSessionFactory sessionFactory,
            TProtocolFactory protocolFactory
    ) {
        return new SentinelExecutorGroup(
                sidecarProperties.workerCount,
                sessionFactory,
                protocolFactory,
                sidecarProperties.maxFrameSize
        );
    }
}
