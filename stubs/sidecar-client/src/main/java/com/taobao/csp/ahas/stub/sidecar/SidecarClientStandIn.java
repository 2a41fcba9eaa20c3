package com.taobao.csp.ahas.stub.sidecar;

import com.alibaba.csp.sentinel.sidecar.client.BlockException;
import com.alibaba.csp.sentinel.sidecar.client.SentinelHttpRequest;
import com.alibaba.csp.sentinel.sidecar.rpc.SentinelRpc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * STAND-IN for the nginx Sentinel module (ngx_sentinel_module, a host program, not rebuilt here):
 * makes the module's Thrift calls to the Sentinel sidecar over TCP, in the sidecar's frames
 * (length and header size in native byte order, a 4-byte header that the reply echoes; one-way
 * calls carry no header and get no reply).
 * <pre>
 * java -jar sidecar-client.jar [host:]port entry &lt;resource&gt; [count]
 * java -jar sidecar-client.jar [host:]port http &lt;host&gt; &lt;path&gt; [count]
 * </pre>
 * Makes count calls (default 1), prints "pass id=..." or "block ..." for each, then closes the
 * passed entries. Exit code 0 when every call passed, 1 when one was blocked.
 */
public class SidecarClientStandIn {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: [host:]port entry <resource> [count] | [host:]port http <host> <path> [count]");
            System.exit(2);
        }
        boolean http = "http".equals(args[1]);
        int countIndex = http ? 4 : 3;
        int count = args.length > countIndex ? Integer.parseInt(args[countIndex]) : 1;
        int colon = args[0].lastIndexOf(':');
        String host = colon > 0 ? args[0].substring(0, colon) : "127.0.0.1";
        int port = Integer.parseInt(args[0].substring(colon + 1));

        boolean blocked = false;
        try (NativeFramedTransport transport = new NativeFramedTransport(new Socket(host, port))) {
            SentinelRpc.Client client = new SentinelRpc.Client(new TBinaryProtocol(transport));
            List<Long> ids = new ArrayList<Long>();
            for (int i = 0; i < count; i++) {
                try {
                    long id = http ? client.httpEntry(new SentinelHttpRequest(args[2], args[3])) : client.entry(args[2]);
                    System.out.println("pass id=" + id);
                    ids.add(id);
                } catch (BlockException e) {
                    System.out.println("block ruleLimitApp=" + e.getRuleLimitApp() + (e.getMessage() == null ? "" : " message=" + e.getMessage()));
                    blocked = true;
                }
            }
            for (long id : ids) {
                client.close(id);
            }
        }
        System.exit(blocked ? 1 : 0);
    }

    /**
     * The sidecar's frames over a socket.
     */
    public static class NativeFramedTransport extends TTransport {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private ByteBuffer reply = ByteBuffer.allocate(0);
        private int seq;

        public NativeFramedTransport(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        @Override
        public boolean isOpen() {
            return !socket.isClosed();
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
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
            // strict binary protocol: the 4th byte is the message type
            int headerSize = message.length > 3 && message[3] == TMessageType.ONEWAY ? 0 : 4;
            ByteBuffer frame = ByteBuffer.allocate(8 + headerSize + message.length).order(ByteOrder.nativeOrder());
            frame.putInt(4 + headerSize + message.length).putInt(headerSize);
            if (headerSize > 0) {
                frame.putInt(++seq);
            }
            frame.put(message);
            try {
                out.write(frame.array());
                out.flush();
            } catch (IOException e) {
                throw new TTransportException(e);
            }
        }

        @Override
        public int read(byte[] buf, int off, int len) throws TTransportException {
            if (!reply.hasRemaining()) {
                readFrame();
            }
            int n = Math.min(len, reply.remaining());
            reply.get(buf, off, n);
            return n;
        }

        private void readFrame() throws TTransportException {
            try {
                byte[] length = new byte[4];
                in.readFully(length);
                byte[] body = new byte[ByteBuffer.wrap(length).order(ByteOrder.nativeOrder()).getInt()];
                in.readFully(body);
                ByteBuffer frame = ByteBuffer.wrap(body).order(ByteOrder.nativeOrder());
                int headerSize = frame.getInt();
                if (headerSize != 4 || frame.getInt() != seq) {
                    throw new TTransportException("reply does not answer request " + seq);
                }
                reply = frame.slice();
            } catch (IOException e) {
                throw new TTransportException(e);
            }
        }
    }
}
