/*
 * Identifies a file by its first 512 bytes rather than by a filesystem inode. createInode reads
 * that head and rejects files shorter than 512 bytes. isSame re-reads a file's head and compares
 * the bytes, and getInode gives a base64 MD5 of the head as a string id.
 */
package com.taobao.csp.ahas.service.logstash;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.util.SignUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class CustomInode implements Inode {

    /**
     * A file under 512 bytes yields an empty brief, so a new file gets no identity until it grows
     * to this size.
     */
    public final static int HEAD_SIZE = 512;

    private final static Logger LOGGER = LoggerInit.LOGGER;

    private final byte[] brief;

    public CustomInode(byte[] brief) {
        this.brief = brief;
    }

    public static CustomInode createInode(File file) throws IOException, InodeByteNotEnoughException {
        byte[] brief = createBrief(file);
        // An empty brief means the file was null, shorter than 512 bytes, or returned fewer bytes
        // in the single read.
        if (brief.length < HEAD_SIZE) {
            throw new InodeByteNotEnoughException();
        }
        return new CustomInode(brief);
    }

    private static byte[] createBrief(File file) throws IOException {
        if (file == null || file.length() < HEAD_SIZE) {
            return new byte[0];
        } else {
            RandomAccessFile accessFile = null;
            try {
                accessFile = new RandomAccessFile(file, "r");
                byte[] buffer = new byte[HEAD_SIZE];
                // This is one read call with no retry; if it returns fewer than 512 bytes, the
                // result is treated like a short file.
                int readSize = accessFile.read(buffer, 0, buffer.length);
                if (readSize < HEAD_SIZE) {
                    return new byte[0];
                } else {
                    return buffer;
                }

            } catch (IOException e) {
                // The failure is logged with only the file name and then rethrown, and the finally
                // block still closes the file.
                LOGGER.warn("Create inode brief exception. file: {}", file.getName());
                throw e;
            } finally {
                if (accessFile != null) {
                    accessFile.close();
                }
            }
        }
    }

    @Override
    public boolean isSame(File file) {
        try {
            byte[] brf = createBrief(file);
            // A brief made by createInode holds 512 bytes, so it never equals the empty array that
            // a short or missing file produces.
            return Arrays.equals(this.brief, brf);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isSame(Inode inode) {
        // Another CustomInode is compared byte for byte; any other Inode type is compared by its
        // getInode string.
        if (inode instanceof CustomInode) {
            return Arrays.equals(this.brief, ((CustomInode) inode).getBrief());
        } else {
            return this.getInode().equals(inode.getInode());
        }
    }


    public byte[] getBrief() {
        return brief;
    }

    @Override
    public String getInode() {
        // The hash is computed again on each call, since only the raw bytes are stored.
        return SignUtil.base64(SignUtil.md5(brief));
    }
}
