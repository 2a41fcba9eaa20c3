/*
 * Serializable value objects that describe read positions. A service name holds a list of
 * FileIndex entries, each a file name with its sub-files, and each sub-file has a name, an inode
 * number and an offset. All fields are set only through constructors.
 */
package com.taobao.csp.ahas.service.logstash;

import java.io.Serializable;
import java.util.List;

public class LogFileIndex implements Serializable {

    private String serviceName;

    private List<FileIndex> files;

    public LogFileIndex(String serviceName, List<FileIndex> files) {
        this.serviceName = serviceName;
        this.files = files;
    }

    public String getServiceName() {
        return serviceName;
    }

    public List<FileIndex> getFiles() {
        return files;
    }


    /**
     * A non-static inner class, so each instance holds a reference to an enclosing LogFileIndex,
     * and that reference is serialized along with it.
     */
    class FileIndex implements Serializable {

        private String fileName;

        private List<FileOffsetInfo> subFiles;

        public FileIndex(String fileName, List<FileOffsetInfo> subFiles) {
            this.fileName = fileName;
            this.subFiles = subFiles;
        }

        public String getFileName() {
            return fileName;
        }

        public List<FileOffsetInfo> getSubFiles() {
            return subFiles;
        }
    }

    /**
     * A static nested class, so it can be created and serialized on its own. The inode is stored
     * as a long number here.
     */
    static class FileOffsetInfo implements Serializable {

        private String name;

        private long inode;

        private long offset;

        public FileOffsetInfo(String name, long inode, long offset) {
            this.name = name;
            this.inode = inode;
            this.offset = offset;
        }

        public String getName() {
            return name;
        }

        public long getInode() {
            return inode;
        }

        public long getOffset() {
            return offset;
        }
    }

}
