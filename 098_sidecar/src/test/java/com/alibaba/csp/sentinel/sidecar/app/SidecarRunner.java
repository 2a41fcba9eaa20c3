/*
 * Runs the sidecar's Spring application on a thread of this JVM, with the options, context
 * factory, listeners and args that main uses. It keeps the context so stop can destroy the RPC
 * server, wait for that thread and close the context. The static helpers find a free port, connect
 * with retries, build a Thrift client over the nginx module's native-order framing, and fetch the
 * status page. The client's transport buffers each Thrift message and frames it on flush. On read,
 * it checks that the reply echoes the header of the last two-way request.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import com.alibaba.csp.sentinel.sidecar.rpc.SentinelRpc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the sidecar in this JVM as {@link SentinelSidecar#main} does (main itself ends with
 * System.exit), and talks to it as the nginx module does.
 */
final class SidecarRunner {

    private volatile ConfigurableApplicationContext context;
    private final Thread thread;

    SidecarRunner(String... args) {
        // Stores the parsed options in SentinelSidecar's static field before the app is built; run
        // later receives their args rather than the raw ones.
        SentinelSidecar.opts = SentinelSidecarOptions.parse(args);
        System.setProperty("logging.level.root", "WARN");
        SpringApplication app = new SpringApplication(SentinelSidecar.class);
        // Always a plain annotation context, whatever application type Spring would infer.
        app.setApplicationContextFactory(type -> new AnnotationConfigApplicationContext());
        app.addListeners(new SentinelSidecar.ShowVersionListener(), new SentinelSidecar.DetermineRpcServer());
        // The initializer runs before the context refreshes, so the field is set early; it is
        // volatile because stop reads it on the test thread.
        app.addInitializers(ctx -> context = ctx);
        // run happens on its own thread, so the constructor returns at once and callers wait for
        // readiness through connect.
        thread = new Thread(() -> app.run(SentinelSidecar.opts.args), "sidecar-main");
        thread.start();
    }

    void stop() throws InterruptedException {
        // The RPC server bean is destroyed first; the sidecar thread then gets up to 10 s to end
        // before the context is closed.
        context.getBean("sentinelRpcServer", SentinelRpcServer.class).destroy();
        thread.join(10_000);
        context.close();
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port, which is released when the socket closes so the
        // sidecar can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Socket connect(int port) throws Exception {
        // Retries every 100 ms. Attempts 0 to 300 sleep after failing and attempt 301 rethrows,
        // about 30 s in all.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i > 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static SentinelRpc.Client client(int port) throws Exception {
        // The binary protocol over the native framing below, as the nginx module speaks it.
        return new SentinelRpc.Client(new TBinaryProtocol(new NativeFramedTransport(connect(port))));
    }

    static String httpGet(int port) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/status").openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            // Reads until the stream ends, then decodes the body as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The module's frames: length and header size in native order, a 4-byte header echoed in the
     * reply; one-way calls carry no header and get no reply.
     */
    static final class NativeFramedTransport extends TTransport {
        private final Socket socket;
        private final DataInputStream in;
        /**
         * Bytes of the message being written; they are framed and sent only on flush.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        /**
         * The unread rest of the current reply frame; it starts empty, so the first read fetches a
         * frame.
         */
        private ByteBuffer reply = ByteBuffer.allocate(0);
        /**
         * Counts two-way requests; each request sends the count as its header, and the reply must
         * echo it.
         */
        private int seq;

        NativeFramedTransport(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
        }

        @Override
        public boolean isOpen() {
            return !socket.isClosed();
        }

        /**
         * Nothing to open: the socket is handed in already connected.
         */
        @Override
        public void open() {
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed anyway
            }
        }

        @Override
        public void write(byte[] buf, int off, int len) {
            pending.write(buf, off, len);
        }

        @Override
        public void flush() throws TTransportException {
            byte[] message = pending.toByteArray();
            pending.reset();
            // With TBinaryProtocol's strict message header, the fourth byte of a message is its
            // type, so one-way calls are sent without a header.
            int headerSize = message[3] == TMessageType.ONEWAY ? 0 : 4;
            // Layout: length, header size, optional sequence header, then the message. A 20-byte
            // call gives a 32-byte frame, with length 28 (everything after the length field) and
            // header size 4. A 20-byte one-way call gives 28 bytes, with length 24 and header size
            // 0.
            ByteBuffer frame = ByteBuffer.allocate(8 + headerSize + message.length).order(ByteOrder.nativeOrder());
            frame.putInt(4 + headerSize + message.length).putInt(headerSize);
            if (headerSize > 0) {
                // Pre-increment, so the first request carries 1 and read compares against the same
                // value.
                frame.putInt(++seq);
            }
            frame.put(message);
            try {
                socket.getOutputStream().write(frame.array());
            } catch (IOException e) {
                throw new TTransportException(e);
            }
        }

        @Override
        public int read(byte[] buf, int off, int len) throws TTransportException {
            try {
                // A new frame is read only after the previous reply has been fully consumed.
                if (!reply.hasRemaining()) {
                    byte[] length = new byte[4];
                    in.readFully(length);
                    byte[] body = new byte[ByteBuffer.wrap(length).order(ByteOrder.nativeOrder()).getInt()];
                    in.readFully(body);
                    ByteBuffer frame = ByteBuffer.wrap(body).order(ByteOrder.nativeOrder());
                    // The reply must carry header size 4 and the sequence of the last request;
                    // anything else fails the call.
                    if (frame.getInt() != 4 || frame.getInt() != seq) {
                        throw new TTransportException("reply does not echo the header of request " + seq);
                    }
                    // slice leaves just the Thrift reply that follows the 8 header bytes.
                    reply = frame.slice();
                }
            } catch (IOException e) {
                throw new TTransportException(e);
            }
            // Hands out at most len bytes; Thrift calls read again for the rest.
            int n = Math.min(len, reply.remaining());
            reply.get(buf, off, n);
            return n;
        }
    }
}
