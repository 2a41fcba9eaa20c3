/*
 * Spring configuration for the Netty RPC server: the component scan registers the server classes
 * in this package, and the server socket address bean comes from the sidecar properties. On
 * context shutdown it waits a bounded time for the shared exit latch.
 */
package com.alibaba.csp.sentinel.sidecar.server.netty;

import com.alibaba.csp.sentinel.sidecar.app.config.SentinelSidecarProperties;
import com.alibaba.csp.sentinel.sidecar.app.ctx.SentinelSidecarContextConfig;

import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class SentinelNettyRpcServerContextConfig implements DisposableBean {

    @Autowired
    private SentinelSidecarProperties sidecarProperties;

    @Autowired
    @Qualifier(SentinelSidecarContextConfig.Beans.appExited)
    private CountDownLatch appExited;

    public interface Beans {
        String nettyServerSockAddr = "nettyServerSockAddr";
        String nettyServerChannelClass = "nettyServerChannelClass";
        String nettyRpcIoGroup = "nettyRpcIoGroup";
    }

    @Override
    public void destroy() throws Exception {
        // Returns after 500 ms even if the latch was never counted down, and the result is
        // ignored, so shutdown goes on either way.
        appExited.await(500L, TimeUnit.MILLISECONDS);
    }

    @Bean(name = Beans.nettyServerSockAddr)
    protected SocketAddress nettyServerSockAddr() {
        return sidecarProperties.getSockAddr();
    }
}
