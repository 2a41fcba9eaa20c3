package com.alibaba.csp.ahas.stub.ons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the name server of Aliyun ONS (Aliyun's RocketMQ service, not available here): a
 * loopback TCP server for the public ons-client ({@code NAMESRV_ADDR=127.0.0.1:<port>}). It reads
 * the request frames of the RocketMQ remoting protocol, records their JSON headers (request code and
 * fields, e.g. the topic whose route is asked) and answers each with "topic not exist" (code 17), so
 * a send that gets this far fails at once. It shows whether a producer reached out for a topic.
 */
public class OnsNameServerStandIn implements AutoCloseable {

    private static final Pattern OPAQUE = Pattern.compile("\"opaque\":(\\d+)");

    private final ServerSocket server;
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    public OnsNameServerStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "ons-name-server-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getAddress() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** The JSON headers of the requests received, in arrival order. */
    public List<String> requests() {
        return requests;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "ons-name-server-stand-in-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // the server closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int length = in.readInt();
                int headerLength = in.readInt() & 0xFFFFFF;
                byte[] header = new byte[headerLength];
                in.readFully(header);
                in.skipBytes(length - 4 - headerLength);
                String json = new String(header, StandardCharsets.UTF_8);
                requests.add(json);
                Matcher opaque = OPAQUE.matcher(json);
                byte[] answer = ("{\"code\":17,\"flag\":1,\"language\":\"JAVA\",\"opaque\":" + (opaque.find() ? opaque.group(1) : "0")
                    + ",\"remark\":\"topic not exist (stand-in)\",\"serializeTypeCurrentRPC\":\"JSON\",\"version\":142}")
                    .getBytes(StandardCharsets.UTF_8);
                out.writeInt(4 + answer.length);
                out.writeInt(answer.length);
                out.write(answer);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }
}
