/*
 * Runs Thrift calls on a single Netty executor thread that owns one SentinelRpcSession. process
 * decodes a request frame and runs it through a SentinelRpc.Processor bound to the session. It
 * writes the reply into a large reusable output buffer and sends a length-prefixed slice of that
 * buffer. When the executor shuts down, run closes the session, which exits every entry still
 * cached.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import com.alibaba.csp.sentinel.sidecar.rpc.SentinelRpc;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.RejectedExecutionHandlers;
import io.netty.util.concurrent.SingleThreadEventExecutor;
import io.netty.util.internal.PlatformDependent;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SentinelExecutor extends SingleThreadEventExecutor {

    private static final Logger logger = LoggerFactory.getLogger(SentinelExecutor.class);

    /**
     * Caps queued tasks; the reject handler throws once the queue is full.
     */
    public static final int MaxPendingTasks = 256;

    private SentinelTaskQueue taskQueue;
    private SentinelRpcSession session;
    private final SentinelRpc.Processor<?> processor;
    private TProtocolFactory protocolFactory;
    private final int maxFrameSize;
    private final int bufCapacity;
    private ByteBuf buf;

    protected SentinelExecutor(EventExecutorGroup parent, Executor executor, SentinelRpcSession session,
            TProtocolFactory protocolFactory, final int maxFrameSize) {
        // addTaskWakesUp is true, and the queue is built by newTaskQueue below during this super
        // call.
        super(parent, executor, true, MaxPendingTasks, RejectedExecutionHandlers.reject());
        this.session = session;
        this.processor = new SentinelRpc.Processor<>(session);
        this.protocolFactory = protocolFactory;
        this.maxFrameSize = maxFrameSize;
        // Leaves room for 16 maximum-size replies before the buffer is replaced, e.g. maxFrameSize
        // 1024 gives 16384 bytes.
        this.bufCapacity = maxFrameSize * 16;
        this.buf = ByteBufAllocator.DEFAULT.buffer(this.bufCapacity, this.bufCapacity);

        this.execute(() -> {
            // early execute to start this thread
        });
    }

    @Override
    protected SentinelTaskQueue newTaskQueue(int maxPendingTasks) {
        // Runs inside the super constructor, before this constructor's body. The field has no
        // initializer; one would overwrite this assignment after super returns.
        this.taskQueue = new SentinelTaskQueue(maxPendingTasks, this);
        return this.taskQueue;
    }

    public SentinelTaskQueue getTaskQueue() {
        return this.taskQueue;
    }

    @Override
    protected void run() {
        do {
            Runnable task = takeTask();
            if (task != null) {
                task.run();
                updateLastExecutionTime();
            }
        } while (!confirmShutdown());
        // Runs only after the loop has confirmed shutdown and closes the entries the session still
        // holds.
        this.session.close();
    }

    void process(ChannelHandlerContext ctx, ByteBuf request, final int headerSize) {
        final ByteBuf buf;
        // The next reply might not fit in the remaining space, so a fresh buffer replaces this
        // one. release drops only this executor's reference; slices already sent hold their own
        // retained reference.
        if (this.buf.writableBytes() < this.maxFrameSize) {
            this.buf.release();
            this.buf = ctx.alloc().buffer(this.bufCapacity, this.bufCapacity);
            buf = this.buf;
        } else {
            buf = this.buf;
        }
        // Rewinds over the 4-byte header size just read (the frame decoder has stripped the length
        // prefix), reserves 4 bytes in the output for the response length, then copies the header
        // size plus the header unchanged.
        if (headerSize > 0) {
            request.readerIndex(request.readerIndex() - 4);
            buf.writerIndex(buf.writerIndex() + 4);
            buf.writeBytes(request, headerSize + 4);
        }
        // The input stream releases request when it is closed.
        try (ByteBufInputStream in = new ByteBufInputStream(request, true)) {
            try {
                ByteBufOutputStream out = new ByteBufOutputStream(buf);
                TTransport trans = new TIOStreamTransport(in, out);
                TProtocol proto = this.protocolFactory.getProtocol(trans);
                this.processor.process(proto, proto);
                if (headerSize > 0) {
                    // The length written leaves out its own 4 bytes.
                    final int size = buf.readableBytes() - 4;
                    buf.markWriterIndex();
                    // Moves the writer back to the reserved 4 bytes to fill in the length in
                    // native byte order, then restores it.
                    buf.writerIndex(buf.readerIndex());
                    if (PlatformDependent.BIG_ENDIAN_NATIVE_ORDER) {
                        buf.writeInt(size);
                    } else {
                        buf.writeIntLE(size);
                    }
                    buf.resetWriterIndex();
                    // A retained slice lets the pipeline release the sent bytes without freeing
                    // the shared buffer. Moving the reader past them makes the next reply start
                    // after this one.
                    ctx.writeAndFlush(buf.retainedSlice(buf.readerIndex(), buf.readableBytes()));
                    buf.readerIndex(buf.writerIndex());
                }
            } catch (Throwable ex) {
                logger.warn("process error", ex);
                // Drops the partial reply so it is not sent together with the next one.
                buf.writerIndex(buf.readerIndex());
                this.session.tryClean();
            }
        } catch (IOException ex) {
            buf.writerIndex(buf.readerIndex());
            logger.warn("", ex);
        }
    }

    /**
     * Lets expired entries be closed while no requests arrive.
     */
    public void readerIdle() {
        this.session.tryClean();
    }

}
