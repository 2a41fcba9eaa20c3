/*
 * Reads lines from a file starting at a byte offset, through memory-mapped read-only windows of at
 * most 64 MiB. Bytes of the current line are gathered in a buffer and decoded as UTF-8. The offset
 * counts every byte consumed, so a new reader created at getOffset() resumes after the last
 * returned line. Only the length seen when the reader was opened is read.
 */
package com.taobao.csp.ahas.service.logstash;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import sun.nio.ch.DirectBuffer;

public class LogFileReader implements LogReader {


    private static final Logger LOGGER = LoggerInit.LOGGER;

    /**
     * 1024 * 1024 * 64 = 67,108,864 bytes, which fits in an int and becomes the window size cast.
     */
    private final static int MAX_READ_LENGTH = 1024 * 1024 * 64;


    private final File file;

    private final FileChannel channel;

    private final RandomAccessFile rs;

    private final long fileLength;

    /**
     * offset is the absolute position of the next byte in the file, and pos is that byte's index
     * within the current mapped window.
     */
    private long offset;

    private int pos;

    private int bufferSize;

    private ByteBuffer byteBuffer;

    private ByteArrayOutputStream outputStream;

    private String charsetName;

    {
        charsetName = "utf-8";
    }

    /**
     * The offset must not exceed the file length: a larger offset yields a negative size, which
     * FileChannel.map rejects. When the offset equals the length, an empty window is mapped and
     * readLine returns null.
     */
    public LogFileReader(File file, long offset) throws IOException {
        this.file = file;
        this.offset = offset;
        this.rs = new RandomAccessFile(file, "r");
        this.channel = rs.getChannel();
        this.fileLength = rs.length();
        this.bufferSize = getBufferSize();
        this.byteBuffer = channel.map (FileChannel.MapMode.READ_ONLY, offset, bufferSize);
        this.outputStream = new ByteArrayOutputStream(bufferSize);
    }

    /**
     * Example: in a 100 MiB file at offset 10 MiB, 90 MiB remain, which is above the cap, so the
     * window is 64 MiB. At offset 80 MiB the window is the remaining 20 MiB.
     */
    private int getBufferSize() {
        long remain = fileLength - offset;
        return remain > MAX_READ_LENGTH ? MAX_READ_LENGTH : (int)remain;
    }

    @Override
    public String readLine() throws IOException {
        while (offset < fileLength) {
            // The window is used up. The old mapping is released through its cleaner before the
            // next window is mapped at the current offset. A size of 0 means the captured length
            // has been reached.
            if (pos == bufferSize) {
                pos = 0;
                if (byteBuffer instanceof DirectBuffer) {
                    ((DirectBuffer)byteBuffer).cleaner().clean();
                }
                bufferSize = getBufferSize();
                if (bufferSize == 0) {
                    // 文件已读完
                    return null;
                }
                byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, offset, bufferSize);
                outputStream.flush();
                outputStream.reset();
            }
            byte c = byteBuffer.get(pos);
            pos++;
            offset++;
            // A carriage return is skipped, so CRLF and LF both end a line. A CR that is the last
            // byte of a window still flushes any pending bytes.
            if(c == '\r'){
                if (pos == bufferSize && outputStream.size() > 0) {
                    return bufToString();
                }
                continue;
            }
            // A newline returns the gathered bytes, or "" for an empty line.
            if(c == '\n'){
                return bufToString();
            }
            outputStream.write(c);
            // At the end of a window the pending bytes are returned as a line. A line that crosses
            // a window boundary therefore comes back in two parts, and a final line without a
            // newline is returned at end of file.
            if (pos == bufferSize) {
                return bufToString();
            }
        }
        return null;
    }

    /**
     * Each close is attempted separately, and a failure is only logged, so the later resources are
     * still closed.
     */
    @Override
    public void close() {
        try {
            outputStream.close();
        } catch (Exception e) {
            LOGGER.warn("Close {} outputStream exception");
        }
        try {
            channel.close();
        } catch (Exception e) {
            LOGGER.warn("Close {} channel exception");
        }
        try {
            rs.close();
        } catch (Exception e) {
            LOGGER.warn("Close {} rs exception");
        }
    }

    /**
     * Counts bytes, including CR and LF, from the start of the file.
     */
    @Override
    public long getOffset() {
        return offset;
    }

    /**
     * Resets the buffer after copying, so the next line starts empty.
     */
    private String bufToString() throws UnsupportedEncodingException{
        if(outputStream.size() == 0){
            return "";
        }
        byte[] bytes = outputStream.toByteArray();
        outputStream.reset();
        return new String(bytes, charsetName);
    }

}
