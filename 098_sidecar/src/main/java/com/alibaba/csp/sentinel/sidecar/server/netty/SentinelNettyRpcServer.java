/*
 * Netty server that accepts RPC connections on the configured socket address and hands each
 * decoded frame to a worker task queue. Each accepted channel gets an idle detector, a
 * length-prefixed frame decoder and an RpcHandler bound to the queue of the worker returned by the
 * executor group's next(). RpcHandler reads a 4-byte header size at the start of each frame and
 * sends the frame on as a request or a message. run() blocks its calling thread while the server
 * channel stays open, and destroy shuts down the I/O group.
 */
package com.alibaba.csp.sentinel.sidecar.server.netty;

import com.alibaba.csp.sentinel.sidecar.app.SentinelExecutorGroup;
import com.alibaba.csp.sentinel.sidecar.app.SentinelRpcServer;
import com.alibaba.csp.sentinel.sidecar.app.SentinelTaskQueue;
import com.alibaba.csp.sentinel.sidecar.app.config.SentinelSidecarProperties;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.internal.PlatformDependent;

import java.net.SocketAddress;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("sentinelRpcServer")
public class SentinelNettyRpcServer implements SentinelRpcServer {

    private static final Logger logger = LoggerFactory.getLogger(SentinelNettyRpcServer.class);

    @Autowired
    private SentinelSidecarProperties sidecarProperties;

    @Autowired
    @Qualifier(SentinelNettyRpcServerContextConfig.Beans.nettyServerSockAddr)
    private SocketAddress serverSockAddr;

    @Autowired
    @Qualifier(SentinelNettyRpcServerContextConfig.Beans.nettyServerChannelClass)
    private Class<? extends ServerChannel> serverChannelClass;

    @Autowired
    @Qualifier(SentinelNettyRpcServerContextConfig.Beans.nettyRpcIoGroup)
    private EventLoopGroup ioGroup;

    @Autowired
    private SentinelExecutorGroup sentinelWorkerGroup;

    @Override
    public void destroy() {
        ioGroup.shutdownGracefully();
    }

    @Override
    public void run() {
        try {
            ServerBootstrap serverBootstrap = new ServerBootstrap();
            serverBootstrap
                    .group(ioGroup)
                    .channel(serverChannelClass)
                    .childHandler(new ClientChannelInitializer())
                    .option(ChannelOption.SO_BACKLOG, 16);
            // SO_KEEPALIVE applies only to TCP, so a domain-socket channel class skips it.
            if (ServerSocketChannel.class.isAssignableFrom(serverChannelClass)) {
                serverBootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
            }
            // The first sync waits for the bind and the second waits until the server channel
            // closes, so run does not return while serving.
            ChannelFuture future = serverBootstrap.bind(this.serverSockAddr).sync();
            future.channel().closeFuture().sync();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public class ClientChannelInitializer extends ChannelInitializer<Channel> {

        /**
         * 10000 ms converts to 10 seconds without inbound data before a reader-idle event.
         */
        private final int readerIdleMaxSec = (int) TimeUnit.MILLISECONDS.toSeconds(10000L);

        /**
         * Read from the outer instance's properties when run() constructs the initializer.
         */
        private final int maxFrameSize = sidecarProperties.maxFrameSize;

        @Override
        protected void initChannel(Channel ch) throws Exception {
            final ByteOrder byteOrder = ByteOrder.nativeOrder();
            final int lengthFieldLength = 4;
            final boolean failFast = true;
            // The 4-byte length prefix at offset 0 is read in native byte order and then stripped,
            // so the handler receives only the body. A prefix of 100 makes the decoder wait for
            // 104 bytes and pass on 100. With failFast, a length above maxFrameSize raises an
            // error as soon as the prefix is read, and exceptionCaught then closes the channel.
            final LengthFieldBasedFrameDecoder frameDecoder = new LengthFieldBasedFrameDecoder(
                    byteOrder,
                    maxFrameSize,
                    0,
                    lengthFieldLength,
                    0,
                    lengthFieldLength,
                    failFast
            );
            // The idle handler comes first so it sees every raw read. next() is called once per
            // channel, so all frames of one connection go to the same queue.
            ch.pipeline()
                    .addLast(
                            new IdleStateHandler(readerIdleMaxSec, 0, 0),
                            frameDecoder,
                            new RpcHandler(sentinelWorkerGroup.next().getTaskQueue())
                    );
        }
    }

    public static class RpcHandler extends ChannelInboundHandlerAdapter {

        private final SentinelTaskQueue taskQueue;

        public RpcHandler(SentinelTaskQueue taskQueue) {
            this.taskQueue = taskQueue;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            logger.debug("channelActive");
            super.channelActive(ctx);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            logger.debug("channelInactive");
            super.channelInactive(ctx);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // Only reader idleness is enabled (writer and all-idle are 0), and the queue is told
            // of it; super still passes the event along the pipeline.
            if (evt instanceof IdleStateEvent) {
                IdleStateEvent ev = (IdleStateEvent) evt;
                if (ev.state() == IdleState.READER_IDLE) {
                    taskQueue.offerReaderIdle();
                }
            }
            super.userEventTriggered(ctx, evt);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // The body begins with the header size, written in the same native order as the length
            // prefix. The buffer is not released here; it goes on with its reader index just past
            // those 4 bytes.
            final ByteBuf buf = (ByteBuf) msg;
            // read headerSize via current byte-order, PlatformDependent does it.
            int headerSize = PlatformDependent.BIG_ENDIAN_NATIVE_ORDER ? buf.readInt() : buf.readIntLE();
            // a non-zero header size is a request, zero is a message
            if (headerSize != 0) {
                taskQueue.offerRequest(ctx, buf, headerSize);
            } else {
                taskQueue.offerMessage(ctx, buf, headerSize);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            // Framing is lost after a decode error such as an oversized frame, so the channel is
            // closed rather than read further.
            logger.warn("exceptionCaught, close channel.", cause);
            ctx.close();
        }
    }
}
