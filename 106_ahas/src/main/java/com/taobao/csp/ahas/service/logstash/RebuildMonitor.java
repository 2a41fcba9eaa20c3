/*
 * Mutable accumulator passed through FileWatcherManager's rebuild steps. It holds the head of the
 * chain being built, the monitor that was linked last, and the file the head watches. Each setter
 * returns this, so a step can end with a single chained call.
 */
package com.taobao.csp.ahas.service.logstash;

import java.io.File;

public class RebuildMonitor {

    private FileMonitor headMonitor;

    private FileMonitor lastMonitor;

    /**
     * The caller compares this by reference with the file it started from, to learn whether a step
     * put a different file at the head.
     */
    private File headFile;

    public RebuildMonitor(FileMonitor headMonitor, FileMonitor lastMonitor, File headFile) {
        this.headMonitor = headMonitor;
        this.lastMonitor = lastMonitor;
        this.headFile = headFile;
    }

    public FileMonitor getHeadMonitor() {
        return headMonitor;
    }

    public RebuildMonitor setHeadMonitor(FileMonitor headMonitor) {
        this.headMonitor = headMonitor;
        return this;
    }

    public FileMonitor getLastMonitor() {
        return lastMonitor;
    }

    public RebuildMonitor setLastMonitor(FileMonitor lastMonitor) {
        this.lastMonitor = lastMonitor;
        return this;
    }

    public File getHeadFile() {
        return headFile;
    }

    public RebuildMonitor setHeadFile(File headFile) {
        this.headFile = headFile;
        return this;
    }
}
