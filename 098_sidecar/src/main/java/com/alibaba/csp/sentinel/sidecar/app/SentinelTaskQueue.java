package com.alibaba.csp.sentinel.sidecar.app;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task queue of one {@link SentinelExecutor}: the IO threads put the frames of the executor's
 * connections here, and the executor's thread takes and processes them in arrival order.
 */
public class SentinelTaskQueue extends LinkedBlockingQueue<Runnable> {

    private static final Logger logger = LoggerFactory.getLogger(SentinelTaskQueue.class);

    private static final long serialVersionUID = 1L;

    private final transient SentinelExecutor executor;

    public SentinelTaskQueue(int maxPendingTasks, SentinelExecutor executor) {
        super(maxPendingTasks);
        this.executor = executor;
    }

    /**
     * A request frame; its reply goes back to ctx.
     */
    public void offerRequest(ChannelHandlerContext ctx, ByteBuf buf, int headerSize) {
        offerFrame(ctx, buf, headerSize);
    }

    /**
     * A one-way message frame (header size 0), processed without a reply.
     */
    public void offerMessage(ChannelHandlerContext ctx, ByteBuf buf, int headerSize) {
        offerFrame(ctx, buf, headerSize);
    }

    /**
     * A connection read nothing for a while: the executor closes the entries that timed out.
     */
    public void offerReaderIdle() {
        if (!offer(executor::readerIdle)) {
            logger.debug("task queue full, skip reader idle");
        }
    }

    private void offerFrame(ChannelHandlerContext ctx, ByteBuf buf, int headerSize) {
        // the executor releases the frame once it is processed; a frame that finds the queue
        // full is dropped here
        if (!offer(() -> executor.process(ctx, buf, headerSize))) {
            buf.release();
            logger.warn("task queue full, drop frame from {}", ctx.channel());
        }
    }
}
