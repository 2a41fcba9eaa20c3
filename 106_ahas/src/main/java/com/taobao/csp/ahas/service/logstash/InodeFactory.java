/*
 * Chooses how a file's inode is obtained. On JDK 7 or later and not on Windows it tries
 * SystemInode, falling back to CustomInode when SystemInodeNotSupportException is thrown;
 * everywhere else CustomInode is used directly.
 */
package com.taobao.csp.ahas.service.logstash;

import com.taobao.csp.ahas.service.util.EnvUtil;

import java.io.File;
import java.io.IOException;

public class InodeFactory {

    /**
     * IOException and InodeByteNotEnoughException propagate to the caller, and the
     * FileWatcherManager callers catch them and keep a null inode.
     */
    public static Inode createInode(File file) throws IOException, InodeByteNotEnoughException {
        if (EnvUtil.isJDK7OrHigher() && !EnvUtil.isWindowsPlatform()) {
            try {
                return SystemInode.createInode(file);
            } catch (SystemInodeNotSupportException e) {
                // 不支持使用系统Inode，使用自定义
                return CustomInode.createInode(file);
            }
        } else {
            return CustomInode.createInode(file);
        }
    }
}
