/*
 * Supplies the NIO Netty pieces for the RPC server under the same bean names as the epoll config:
 * a fixed TCP server channel class and an I/O event loop group.
 */
package com.alibaba.csp.sentinel.sidecar.server.netty.nio;

import com.alibaba.csp.sentinel.sidecar.app.NettyThreadFactory;
import com.alibaba.csp.sentinel.sidecar.app.config.SentinelSidecarProperties;

import io.netty.channel.ServerChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

public class SentinelNettyRpcServerNioConfig {
    @Autowired
    private SentinelSidecarProperties sidecarProperties;

    @Bean(name = "nettyServerChannelClass")
    protected Class<? extends ServerChannel> nettyServerChannelClass(
            ) {
        // No socket address is consulted, so the channel is TCP whatever address is configured.
        return NioServerSocketChannel.class;
    }

    /**
     * Sized by ioThreadCount with threads built by NettyThreadFactory given rpc-io; shut down
     * gracefully when the context closes.
     */
    @Bean(name = "nettyRpcIoGroup", destroyMethod = "shutdownGracefully")
    protected NioEventLoopGroup nettyRpcIoGroup() {
        DefaultThreadFactory threadFactory = new NettyThreadFactory("rpc-io");
        return new NioEventLoopGroup(sidecarProperties.ioThreadCount, threadFactory);
    }

}
