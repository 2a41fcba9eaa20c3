/*
 * Holds the state of one watched file (its inode, path, last-seen modification time and size) and
 * drives a FileWatcher through the CREATED, WATCHING and CLOSED states under stateLock. Monitors
 * are linked through the next pointer inherited from Chain. closeWatch closes this monitor and
 * then starts the one after it, handing watching down the chain, while closeAll closes this
 * monitor and every monitor after it. FileWatcherManager reads and updates the time and size on
 * each polling pass and calls fileModified when the size differs; the watcher only sees that call
 * while this monitor is WATCHING.
 */
package com.taobao.csp.ahas.service.logstash;

import com.taobao.csp.ahas.service.api.logstash.FileDataType;
import com.taobao.csp.ahas.service.api.logstash.LogType;
import com.taobao.csp.ahas.service.api.struct.Chain;
import com.taobao.csp.ahas.transport.api.ServiceConstants;

import java.io.File;

public class FileMonitor extends Chain<FileMonitor> {

    private final FileWatcher fileWatcher;

    /**
     * May be null when the inode could not be read at construction. It can be filled in once by
     * setInode, and startWatch refuses to start while it is null.
     */
    private Inode inode;

    private String fileName;

    /**
     * The last observed modification time and length. The manager treats the file as unchanged
     * only when both still equal the file's current values.
     */
    private long lastModifiedMillis;

    private long lastFileSize;

    /**
     * Volatile so that fileModified can read it without taking stateLock. After construction it is
     * written only inside the lock.
     */
    private volatile WatcherState state;

    private final Object stateLock = new Object();

    private FileDataType type;

    private ServiceConstants service;

    /**
     * Starts as ORIGINAL. A BACKUP monitor is closed by the manager as soon as its file stops
     * changing, and the entry moves on to the next monitor.
     */
    private LogType logType = LogType.ORIGINAL;

    public FileMonitor(FileWatcher fileWatcher, long lastModifiedMillis, Inode inode, String fileName, long lastFileSize, FileDataType type, ServiceConstants service) {
        this.fileWatcher = fileWatcher;
        this.lastModifiedMillis = lastModifiedMillis;
        this.inode = inode;
        this.fileName = fileName;
        this.lastFileSize = lastFileSize;
        this.type = type;
        this.state = WatcherState.CREATED;
        this.service = service;
    }

    public long getLastModifiedMillis() {
        return lastModifiedMillis;
    }

    public void setLastModifiedMillis(long lastModifiedMillis) {
        this.lastModifiedMillis = lastModifiedMillis;
    }

    public long getLastFileSize() {
        return lastFileSize;
    }

    public void setLastFileSize(long lastFileSize) {
        this.lastFileSize = lastFileSize;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Inode getInode() {
        return inode;
    }

    /**
     * Write-once: a second call after a non-null inode has been set throws IllegalStateException.
     */
    public void setInode(Inode inode) {
        if (this.inode != null) {
            throw new IllegalStateException("inode has been set");
        }
        this.inode = inode;
    }

    /**
     * Returns true without restarting when already WATCHING. Returns false and leaves the state
     * unchanged when there is no inode yet; the manager retries on a later pass once the inode
     * becomes readable.
     */
    public boolean startWatch() {
        synchronized (stateLock) {
            if (state == WatcherState.WATCHING) {
                return true;
            }
            if (inode == null) {
                return false;
            }
            fileWatcher.start();
            this.state = WatcherState.WATCHING;

        }
        return true;
    }

    /**
     * When already CLOSED, this returns early and does not start the next monitor. Otherwise it
     * closes its own watcher and then starts the successor outside the lock, so the locks of two
     * monitors are never held together.
     */
    public boolean closeWatch() {
        synchronized (stateLock) {
            if (state == WatcherState.CLOSED) {
                return true;
            }
            fileWatcher.close();
            this.state = WatcherState.CLOSED;
        }
        FileMonitor next = getNext();
        if (next != null) {
            next.startWatch();
        }
        return true;
    }

    /**
     * Events that arrive while the state is CREATED or CLOSED are dropped.
     */
    public void fileModified(File file) throws Exception {
        if (state != WatcherState.WATCHING) {
            return;
        }
        fileWatcher.modified(file);
    }

    public FileDataType getType() {
        return type;
    }

    public ServiceConstants getService() {
        return service;
    }

    /**
     * The recursion walks the whole chain from this monitor, but it stops at the first monitor
     * that is already CLOSED and leaves the monitors after it untouched.
     */
    public void closeAll() {
        synchronized (stateLock) {
            if (state == WatcherState.CLOSED) {
                return;
            }
            fileWatcher.close();
            this.state = WatcherState.CLOSED;
        }
        FileMonitor next = getNext();
        if (next != null) {
            next.closeAll();
        }
    }

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public String getFileName() {
        return fileName;
    }

}
