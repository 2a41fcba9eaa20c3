/*
 * File identity, used to tell whether a path still names the same file.
 */
package com.taobao.csp.ahas.service.logstash;

import java.io.File;

public interface Inode {

    /**
     * 是否是当前一样的文件的Inode
     */
    boolean isSame(File file);

    /**
     * 是否是当前一样的Inode
     */
    boolean isSame(Inode inode);

    String getInode();
}
