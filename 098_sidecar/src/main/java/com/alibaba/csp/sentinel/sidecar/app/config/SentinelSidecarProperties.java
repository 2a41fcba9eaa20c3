/*
 * Holds the sidecar server's listen settings and turns them into a socket address once Spring has
 * set the properties. setAddr and setPort fill addr and port as values arrive. afterPropertiesSet
 * then swaps a unix socket path for localhost when epoll can't be used, defaults a bad port,
 * builds sockAddr and listenAddrInfo, and clamps maxFrameSize. Status keeps a second listen
 * address that is resolved directly in its own setter.
 */
package com.alibaba.csp.sentinel.sidecar.app.config;

import io.netty.channel.epoll.Epoll;
import io.netty.channel.unix.DomainSocketAddress;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

@Data
public class SentinelSidecarProperties implements InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(SentinelSidecarProperties.class);

    /**
     * An address with this prefix is read as a unix domain socket path rather than a host.
     */
    public static String UnixSockAddrPrefix = "unix:";

    public interface Key {

        String version = "ahas.sidecar.version";

        String noNetty = "ahas.sidecar.noNetty";
    }

    public interface Default {

        int port = 9090;
        int maxFrameSize = 16384;
        /**
         * maxFrameSize is clamped into the range from maxFrameSizeMin to maxFrameSizeMax in
         * afterPropertiesSet.
         */
        int maxFrameSizeMin = 4096;
        int maxFrameSizeMax = 1048576;
    }

    public String version;
    public boolean noNetty = false;
    public String addr; // addr for Sentinel SuperServer
    /**
     * -1 means not set yet. setPort fills it only while it is still negative, but a port suffix in
     * setAddr always overwrites it.
     */
    private int port = -1; //port for Sentinel SuperServer
    @Setter(AccessLevel.NONE)
    private SocketAddress sockAddr; // addr for Sentinel SuperServer

    @Setter(AccessLevel.NONE)
    private String listenAddrInfo;

    public int maxFrameSize = Default.maxFrameSize;
    public int ioThreadCount = 1;
    public final int backlog = 16;
    public int workerCount = 1;

    public final Status status = new Status();

    @Override
    public void afterPropertiesSet() throws Exception {
        // Only the epoll transport binds a unix domain socket; the NIO and threaded selector
        // servers listen on localhost and the port instead.
        if (addr != null && addr.startsWith(UnixSockAddrPrefix) && (noNetty || !Epoll.isAvailable())) {
            // The port is still checked below, because this address now goes through the TCP path.
            logger.warn("{} needs the netty epoll transport, listen on localhost instead", addr);
            addr = "localhost";
        }
        // Recomputed after the fallback above, so a replaced unix address is treated as TCP.
        final boolean useUnixSock = addr != null && addr.startsWith(UnixSockAddrPrefix);
        final StringBuilder addrInfo = new StringBuilder("sentinel sidecar listen on: ");

        if (!useUnixSock) {
            // Example: a port that was never set stays -1 and becomes 9090, and 70000 also becomes
            // 9090.
            if (port <= 0 || port > 65535) {
                int defPort = SentinelSidecarProperties.Default.port;
                logger.warn("Invalid sidecar server port ({}), using the default ({}) instead", port, defPort);
                port = defPort;
            }
        }

        if (useUnixSock) {
            logger.info("listen on unix domain socket: {} , port is ignored", addr);
            addrInfo.append(addr);
            String path = addr.substring(SentinelSidecarProperties.UnixSockAddrPrefix.length());
            File file = new File(path);
            // A leftover file at the socket path would block binding, so it is removed. A
            // directory is left in place.
            if (!file.isDirectory() && file.exists()) {
                logger.info("delete existing unix domain socket path: {}", path);
                FileUtils.forceDelete(file);
            }
            this.sockAddr = new DomainSocketAddress(path);
        } else if (addr == null) {
            logger.info("listen on port: {}", port);
            addrInfo.append(port);
            this.sockAddr = new InetSocketAddress(port);
        } else {
            logger.info("listen on: {}:{}", addr, port);
            addrInfo.append(addr).append(':').append(port);
            this.sockAddr = new InetSocketAddress(addr, port);
        }

        this.listenAddrInfo = addrInfo.toString();

        // Example: 1000 becomes 4096, and 2000000 becomes 1048576.
        if (maxFrameSize < Default.maxFrameSizeMin) {
            logger.warn("sidecar RPC max frame size ({}) too small, use {} instead.", maxFrameSize,
                Default.maxFrameSizeMin);
            maxFrameSize = Default.maxFrameSizeMin;
        }

        if (maxFrameSize > Default.maxFrameSizeMax) {
            logger.warn("sidecar RPC max frame size ({}) too big, use {} instead.", maxFrameSize,
                Default.maxFrameSizeMax);
            maxFrameSize = Default.maxFrameSizeMax;
        }
    }

    @Deprecated
    public void setPort(int port) {
        // Negative values are ignored. Because of the still-unset check below, the order of calls
        // matters: after setAddr("h:8080"), a later setPort(9000) has no effect, while
        // setPort(9000) followed by setAddr("h:8080") ends with 8080. setPort(0) stores 0, which
        // afterPropertiesSet later turns into 9090.
        if (port < 0) {
            return;
        }

        if (this.port < 0) {
            this.port = port;
        }
    }

    public void setAddr(String addr) {
        Validate.notNull(addr, "addr cann't be null");
        Validate.isTrue(addr.length() > 0, "addr cann't empty");

        if (!addr.startsWith(UnixSockAddrPrefix)) {
            int pos = addr.lastIndexOf(':');
            if (pos >= 0) {
                try {
                    this.port = Integer.parseInt(addr.substring(pos + 1));
                    addr = addr.substring(0, pos);
                } catch (NumberFormatException e) {
                    // not a port suffix, keep the whole address
                }
            }
        }

        // For input like ":8719", only the port is taken and addr keeps its previous value.
        if (addr.length() > 0) {
            this.addr = addr;
        }
    }

    @Data
    public static final class Status {

        public String addr; // status listen address
        @Setter(AccessLevel.NONE)
        private SocketAddress sockAddr; // status listen address

        /**
         * Expects either the unix prefix plus a path, or a bare port number. Anything else makes
         * Integer.parseInt throw NumberFormatException. Unlike the outer address, this one is
         * resolved right here, when the value is set, and the port gets no range check.
         */
        public void setAddr(String addr) throws IOException {
            if (addr.startsWith(SentinelSidecarProperties.UnixSockAddrPrefix)) {
                logger.info("status listen on unix domain socket: {}", addr);
                String path = addr.substring(SentinelSidecarProperties.UnixSockAddrPrefix.length());
                File file = new File(path);
                if (!file.isDirectory() && file.exists()) {
                    logger.info("delete existing unix domain socket path: {}", path);
                    FileUtils.forceDelete(file);
                }
                this.sockAddr = new DomainSocketAddress(path);
            } else {
                int port = Integer.parseInt(addr);
                logger.info("status listen on port: {}", port);
                this.sockAddr = new InetSocketAddress(port);
            }

            this.addr = addr;
        }
    }
}
