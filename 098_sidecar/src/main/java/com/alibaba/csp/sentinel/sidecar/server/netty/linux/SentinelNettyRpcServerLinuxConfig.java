/*
 * Supplies the epoll-based Netty pieces for the RPC server: the server channel class, chosen from
 * the bean named nettyServerSockAddr, and the event loop group that runs its I/O. Both beans use
 * the same names as the NIO config.
 */
package com.alibaba.csp.sentinel.sidecar.server.netty.linux;

import com.alibaba.csp.sentinel.sidecar.app.NettyThreadFactory;
import com.alibaba.csp.sentinel.sidecar.app.config.SentinelSidecarProperties;

import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerDomainSocketChannel;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.SocketAddress;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;

public class SentinelNettyRpcServerLinuxConfig {
    @Autowired
    private SentinelSidecarProperties sidecarProperties;

    @Bean(name = "nettyServerChannelClass")
    protected Class<? extends ServerChannel> nettyServerChannelClass(
            @Qualifier("nettyServerSockAddr") SocketAddress sockAddr) {
        // A Unix domain socket address needs the domain-socket channel; any other address, such as
        // a TCP one, falls through to the TCP epoll channel.
        if (sockAddr instanceof DomainSocketAddress) {
            return EpollServerDomainSocketChannel.class;
        }

        return EpollServerSocketChannel.class;
    }

    /**
     * Sized by ioThreadCount; Spring calls shutdownGracefully on the group when the context
     * closes.
     */
    @Bean(name = "nettyRpcIoGroup", destroyMethod = "shutdownGracefully")
    protected EpollEventLoopGroup nettyRpcIoGroup() {
        DefaultThreadFactory threadFactory = new NettyThreadFactory("rpc-io");
        return new EpollEventLoopGroup(sidecarProperties.ioThreadCount, threadFactory);
    }

}
