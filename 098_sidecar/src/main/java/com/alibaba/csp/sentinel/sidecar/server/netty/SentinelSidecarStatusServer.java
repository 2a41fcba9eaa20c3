/*
 * Small HTTP server that reports the sidecar as running. On bean initialisation it creates a
 * one-thread event loop group and, if a status address is set, binds an HTTP pipeline to it and
 * returns once the bind completes. Every request, whatever its method or path, gets 200 with the
 * JSON body {"status": "RUNNING"}. destroy shuts the group down.
 */
package com.alibaba.csp.sentinel.sidecar.server.netty;

import com.alibaba.csp.sentinel.sidecar.app.NettyThreadFactory;
import com.alibaba.csp.sentinel.sidecar.app.config.SentinelSidecarProperties;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerDomainSocketChannel;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpServerExpectContinueHandler;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sentinel side-car server status controller.
 */
@Component
public class SentinelSidecarStatusServer implements InitializingBean, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(SentinelSidecarStatusServer.class);

    public static final int ThreadCount = 1;

    public static final int SO_BACKLOG = 3;

    @Autowired
    private SentinelSidecarProperties sidecarProperties;

    /**
     * Set in afterPropertiesSet and cleared by destroy, so a second destroy does nothing.
     */
    private EventLoopGroup workerGroup;

    @Override
    public void afterPropertiesSet() throws Exception {
        // The epoll transport needs the native Linux library; without it the status server falls
        // back to Java NIO, as the RPC server does. One thread serves the whole status server.
        workerGroup = Epoll.isAvailable() ? new EpollEventLoopGroup(ThreadCount, new NettyThreadFactory("status"))
                : new NioEventLoopGroup(ThreadCount, new NettyThreadFactory("status"));
        // Must run after the group is created, because the bootstrap registers on workerGroup.
        start();
    }

    @Override
    public void destroy() throws Exception {
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
            workerGroup = null;
        }
    }

    private void start() {
        SocketAddress sockAddr = sidecarProperties.status.getSockAddr();
        // A null address turns the status server off, though the event loop group has already been
        // created.
        if (sockAddr != null) {
            logger.info("start status server");
            Class<? extends ServerChannel> serverChannelClass;
            // A Unix domain socket address needs the epoll domain-socket channel; a TCP address
            // uses the channel type that matches the event loop group chosen above.
            if (sockAddr instanceof DomainSocketAddress) {
                serverChannelClass = EpollServerDomainSocketChannel.class;
            } else {
                serverChannelClass = Epoll.isAvailable() ? EpollServerSocketChannel.class : NioServerSocketChannel.class;
            }
            ServerBootstrap serverBootstrap = new ServerBootstrap();
            serverBootstrap
                    .group(workerGroup)
                    .channel(serverChannelClass)
                    .childHandler(new HttpServerInitializer())
                    .option(ChannelOption.SO_BACKLOG, SO_BACKLOG)
            ;
            // Keep-alive is set only for TCP channels, not for domain sockets.
            if (ServerSocketChannel.class.isAssignableFrom(serverChannelClass)) {
                serverBootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
            }
            try {
                // Waits only for the bind. Serving then continues on the event loop thread, and this
                // method returns.
                serverBootstrap.bind(sockAddr).sync();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            logger.info("status listen addr is unset, skip start status server");
        }
    }


    public static final class HttpServerInitializer extends ChannelInitializer<Channel> {
        @Override
        protected void initChannel(Channel channel) throws Exception {
            final ChannelPipeline pipeline = channel.pipeline();
            // The codec parses and encodes HTTP; the aggregator joins the parts into one
            // FullHttpRequest with at most 16384 body bytes (1024 * 16) and rejects larger ones.
            // The continue handler answers "Expect: 100-continue" before the handler runs.
            pipeline.addLast(
                    new HttpServerCodec(),
                    new HttpObjectAggregator(1024 * 16),
                    new HttpServerExpectContinueHandler(),
                    new HttpRequestHandler()
            );
        }
    }

    public static enum Status {RUNNING}

    public static final class HttpRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        /**
         * Built from the enum name, giving {"status": "RUNNING"} plus a newline, which is 22
         * bytes.
         */
        public static final String Message = "{\"status\": \"" + Status.RUNNING.name() + "\"}\n";
        public static final String ContentType = "application/json; charset=UTF-8";

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
            // A new buffer is made for each response, because writing the response releases its
            // content.
            final ByteBuf content = Unpooled.copiedBuffer(Message, CharsetUtil.UTF_8);
            FullHttpResponse response = new DefaultFullHttpResponse(
                    HttpVersion.HTTP_1_1,
                    HttpResponseStatus.OK,
                    content
            );
            final HttpHeaders headers = response.headers();
            headers.set(HttpHeaderNames.CONTENT_TYPE, ContentType);
            // Counted in encoded bytes, 22 for this ASCII body, and read before the write consumes
            // the buffer.
            headers.set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());
            // The connection stays open after a successful write and is closed only if the write
            // fails.
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        }
    }
}
