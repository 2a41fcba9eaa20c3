/*
 * Reads fixed-size nginx channel messages from standard input and decodes the command code in
 * each. Spring binds the nginx.channel property through setChannel, which splits it into the
 * message layout. createNginxChannelThread builds an unstarted thread that loops over recvCommand
 * and runs the exit callback once, on the first quit or terminate command. recvCommand fills the
 * whole buffer before decoding, so messageSize and commandOffset must be set before the thread is
 * created.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("nginx")
public class NginxChannel {

    public static enum Command {
        NGX_CMD_OPEN_CHANNEL(1),
        NGX_CMD_CLOSE_CHANNEL(2),
        NGX_CMD_QUIT(3),
        NGX_CMD_TERMINATE(4),
        NGX_CMD_REOPEN(5);

        /**
         * Linear search over the five constants; an unknown code throws IllegalArgumentException,
         * which escapes recvCommand.
         */
        public static Command valueOf(int code) {
            for (Command cmd : values()) {
                if (cmd.code == code) {
                    return cmd;
                }
            }
            throw new IllegalArgumentException("unkown command code: " + code);
        }

        public final int code;
        Command(final int code) {
            this.code = code;
        }
    }

    private String channel;
    public int fd;
    public int messageSize;
    public int commandOffset;
    public int commandSize;

    /**
     * Expects at least four colon-separated integers, e.g. "5:32:0:8" gives fd 5, messageSize 32,
     * commandOffset 0, commandSize 8; fields past the fourth are not read, fewer than four fail
     * with ArrayIndexOutOfBoundsException and a non-number with NumberFormatException.
     */
    public void setChannel(String channel) {
        this.channel = channel;
        String[] arrStr = StringUtils.split(channel, ':');
        int[] arrNum = new int[arrStr.length];
        for (int i = 0; i < arrStr.length; ++i) {
            arrNum[i] = Integer.parseInt(arrStr[i]);
        }
        int i = 0;
        this.fd = arrNum[i++];
        this.messageSize = arrNum[i++];
        this.commandOffset = arrNum[i++];
        this.commandSize = arrNum[i++];
        // recvCommand can decode only a 4- or 8-byte command field.
        Validate.isTrue(this.commandSize == 4 || this.commandSize == 8);
        ++i;
    }

    /**
     * Loops until exactly buf.limit() bytes are in the backing array, since one read may return
     * fewer; end of stream or a read failure is reported as NGX_CMD_QUIT so the caller shuts down.
     */
    Command recvCommand(ByteBuffer buf, Logger log) {
        byte[] data = buf.array();
        int size = buf.limit();
        int pos = 0;
        while (size > 0) {
            try {
                int n = System.in.read(data, pos, size);
                if (n > 0) {
                    pos += n;
                    size -= n;
                } else if (n == -1) {
                    log.error("nginx channel closed, EXIT.");
                    return Command.NGX_CMD_QUIT;
                }
            } catch (Exception ex) {
                log.error("nginx channel read error, EXIT. error: {}", ex.toString());
                return Command.NGX_CMD_QUIT;
            }
        }
        buf.position(this.commandOffset);
        // Reads in the buffer's byte order, native when the buffer comes from the thread below; an
        // 8-byte code is narrowed to int.
        int code = this.commandSize == 8 ? (int) buf.getLong() : buf.getInt();
        final Command cmd = Command.valueOf(code);
        log.debug("nginx channel command: {}", cmd);
        return cmd;
    }

    public Thread createNginxChannelThread(Runnable exit, Logger log) {
        // The thread is returned unstarted, and its buffer is sized once from messageSize when the
        // thread object is built.
        Thread thread = new Thread("nginx-channel") {
            private ByteBuffer buf =
                    ByteBuffer.allocate(messageSize).order(ByteOrder.nativeOrder());
            @Override public void run() {
                log.info("nginx channel: {}", fd);
                boolean exiting = false;
                while (true) {
                    final Command cmd = recvCommand(this.buf, log);
                    switch (cmd) {
                    case NGX_CMD_QUIT:
                    case NGX_CMD_TERMINATE:
                        log.info("nginx channel command: {} , EXITING", cmd);
                        // Guards the callback so repeated quit or terminate commands run it only
                        // once; the loop keeps reading afterwards.
                        if (!exiting) {
                            exiting = true;
                            exit.run();
                        }
                        break; // break switch
                    default:
                        continue;
                    }
                }
            }
        };
        return thread;
    }

    public String getChannel() {
        return this.channel;
    }

}
