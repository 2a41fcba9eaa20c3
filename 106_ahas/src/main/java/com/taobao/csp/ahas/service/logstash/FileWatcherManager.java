/*
 * Polls every registered file and keeps a chain of FileMonitors per file, so that reading
 * continues across rotation. On each run pass, a file whose size and modification time are
 * unchanged is skipped. A change in a file with the same inode is forwarded to its watcher. A
 * changed inode means the file was renamed away, so the chain is rebuilt over at most the two
 * newest numbered backups (name.N), followed by a fresh monitor for the current file. Only the
 * head of a chain watches. When a BACKUP head stops changing it is closed, which starts the next
 * monitor, and the map entry moves to that monitor. register, remove and clear add and close
 * chains.
 */
package com.taobao.csp.ahas.service.logstash;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.api.logstash.FileDataType;
import com.taobao.csp.ahas.service.api.logstash.LogType;
import com.taobao.csp.ahas.service.api.thread.ThreadPoolService;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.transport.api.ServiceConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileWatcherManager implements Runnable {

    private static final Logger LOGGER = LoggerInit.LOGGER;

    /**
     * At most this many of the newest backup files are placed in front of the current file after a
     * rotation.
     */
    private static final int MONITOR_FOR_PEER_FILE_MAX_NUM = 2;

    private final ExecutorService fileModifiedExecutorService = ThreadPoolService.createLogstashThreadPool();

    /**
     * The key is the registered file. The value is the current head of its monitor chain, which
     * run replaces when the head moves on to a later monitor.
     */
    private final ConcurrentHashMap<File, FileMonitor> watchers = new ConcurrentHashMap<File, FileMonitor>();

    /**
     * A backup suffix must consist of digits only, so "app.log.3" matches and "app.log.3.gz" does
     * not.
     */
    private final Pattern indexPattern = Pattern.compile("^\\d+$");



    @Override
    public void run() {
        // Each call makes a single pass over all entries. An exception from one entry is logged
        // and the loop moves on to the next entry, except InterruptedException, which ends the
        // whole pass.
        try {
            Set<Map.Entry<File, FileMonitor>> entries = watchers.entrySet();
            for (Map.Entry<File, FileMonitor> entry : entries) {
                try {
                    File file = entry.getKey();
                    if (!file.exists()) {
                        // 日志文件已删除，忽略监控
                        continue;
                    }
                    FileMonitor monitor = entry.getValue();
                    // The monitor's path may differ from the key, because after a rebuild the head
                    // can be a backup such as app.log.1 rather than app.log.
                    File tmpFile = new File(monitor.getFileName());
                    if (!tmpFile.exists()) {
                        // 监控的文件已删除，忽略监控
                        continue;
                    }
                    // 修改时间点和大小都没有变化，认为文件未变化
                    if (tmpFile.lastModified() == monitor.getLastModifiedMillis() && tmpFile.length() == monitor.getLastFileSize()) {
                        // Example: the chain is app.log.1 (BACKUP) followed by app.log. Once
                        // app.log.1 shows the same time and size on a pass, closeWatch starts the
                        // app.log monitor and the entry points to it from then on.
                        if (monitor.getLogType() == LogType.BACKUP) {
                            // 备份日志，已处理完，终止后续监听
                            monitor.closeWatch();
                            FileMonitor next = monitor.getNext();
                            if (next != null) {
                                LOGGER.info("Close {} backup file, update to {} file", monitor.getFileName(), next.getFileName());
                                entry.setValue(next);
                            } else {
                                LOGGER.warn("Logstash push {} file error, cannot find the next monitor", monitor.getFileName());
                            }
                        }
                        continue;
                    }
                    // True when the head still names the same file, or when its inode cannot be
                    // read yet. In both cases no rebuild is needed on this pass.
                    if (matchHeadInodeHandle(tmpFile, monitor)) {
                        continue;
                    }
                    // 文件内容变化了，Inode可能也发生了变化，或者重名了
                    FileMonitor fileMonitor = notMatchHeadInodeHandle(tmpFile, monitor);
                    if (fileMonitor != null) {
                        entry.setValue(fileMonitor);
                        LOGGER.info("Rebuild {} file logstash, update to {}", file.getName(), fileMonitor.getFileName());
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    LOGGER.warn("Monitor file {} exception: {}", entry.getKey(), e.getMessage());
                }
            }
        } catch (InterruptedException e) {
            LOGGER.info("Stop to monitor file changed.");
        } catch (Exception e) {
            LOGGER.warn("Monitor file exception", e);
        } catch (Throwable e) {
            LOGGER.warn("Monitor file error", e);
        }
    }

    /**
     * Rebuild after an inode change. Backups are sorted newest first and the first
     * MONITOR_FOR_PEER_FILE_MAX_NUM are kept. Existing monitors whose inodes match those backups
     * are reused; if none match, the whole chain is replaced with fresh backup monitors. A monitor
     * for the current file is then appended and the new head is started. Only the head is started
     * here: each later monitor starts when the one before it is closed by closeWatch.
     */
    private FileMonitor notMatchHeadInodeHandle(File file, FileMonitor monitor) throws Exception {
        File[] backupFiles = getOrderFiles(getBackupFiles(file));
        // For example, 5 backups give length 2 and no backups give length 0, in which case the
        // current file's monitor becomes the head.
        int length = backupFiles.length > MONITOR_FOR_PEER_FILE_MAX_NUM ? MONITOR_FOR_PEER_FILE_MAX_NUM : backupFiles.length;
        RebuildMonitor rebuildMonitor = new RebuildMonitor(monitor, null, file);
        // 找到Inode一致的备份文件，重新设置监控器
        Map<String, Inode> inodeCache = initInodeCache(backupFiles, length);
        rebuildMonitor = rebuildMatchedInodeMonitor(backupFiles, length, monitor, inodeCache, rebuildMonitor);
        // 如果没有找到Inode一致的，重建所有备份文件的监控器
        if (rebuildMonitor.getHeadFile() == file) {
            rebuildMonitor = rebuildTheAllBackupFilesMonitor(backupFiles, length, monitor, inodeCache, rebuildMonitor);
        }
        // 当前文件生成新的监控器
        rebuildMonitor = rebuildTheFileMonitor(file, monitor.getType(), monitor.getService(), rebuildMonitor);
        FileMonitor headMonitor = rebuildMonitor.getHeadMonitor();
        headMonitor.startWatch();
        return headMonitor;
    }

    /**
     * Closes the old chain, then builds new BACKUP monitors from the oldest kept backup to the
     * newest, so the head is the oldest. An inode missing from the cache stays null on the new
     * monitor. With length 0 the head stays null and headFile is unchanged.
     */
    private RebuildMonitor rebuildTheAllBackupFilesMonitor(File[] backupFiles, int length, FileMonitor monitor, Map<String, Inode> inodeCache, RebuildMonitor rebuildMonitor) {
        File headFile = rebuildMonitor.getHeadFile();
        FileMonitor headMonitor = null;
        FileMonitor lastMonitor = null;
        monitor.closeAll();
        // The array is sorted newest first, so counting down from length-1 visits the oldest file
        // first.
        for (int i = length - 1; i >= 0; i--) {
            File backupFile = backupFiles[i];
            // 重新创建备份文件监控器
            FileMonitor newMonitor = new FileMonitor(FileWatcherFactory.getFileWatcher(monitor.getType(), monitor.getService()), backupFile.lastModified(), inodeCache.get(backupFile.getName()),
                    backupFile.getAbsolutePath(), backupFile.length(), monitor.getType(), monitor.getService());
            newMonitor.setLogType(LogType.BACKUP);
            if (headMonitor == null) {
                headMonitor = newMonitor;
                headFile = backupFile;
            } else if (lastMonitor == null) {
                lastMonitor = newMonitor;
                headMonitor.setNext(lastMonitor);
            } else {
                lastMonitor.setNext(newMonitor);
                lastMonitor = newMonitor;
            }
        }
        return rebuildMonitor.setHeadMonitor(headMonitor).setLastMonitor(lastMonitor).setHeadFile(headFile);
    }

    /**
     * Keys are bare file names. A backup whose inode read throws or returns null gets no entry, so
     * callers see null for it.
     */
    private Map<String, Inode> initInodeCache(File[] backupFiles, int length) {
        HashMap<String, Inode> map = new HashMap<String, Inode>(length);
        for (int i = length - 1; i >= 0; i--) {
            File backupFile = backupFiles[i];
            try {
                Inode inode = InodeFactory.createInode(backupFile);
                if (inode != null) {
                    map.put(backupFile.getName(), inode);
                }
            } catch (Exception e) {
            }
        }
        return map;
    }

    /**
     * Walks the kept backups from oldest to newest alongside the old chain, starting at monitor,
     * which is also the initial head. Backups without a cached inode are skipped. Once the old
     * chain runs out, new BACKUP monitors are appended. Example: app.log with inode A is renamed
     * to app.log.1 and a new app.log is created. At i=0 the inode A matches monitor, which is
     * updated to the path app.log.1, marked BACKUP and made head with headFile app.log.1, and
     * currMonitor becomes monitor's next, which may be null.
     */
    private RebuildMonitor rebuildMatchedInodeMonitor(File[] backupFiles, int length, FileMonitor monitor, Map<String, Inode> inodeCache, RebuildMonitor rebuildMonitor) {
        File headFile = rebuildMonitor.getHeadFile();
        FileMonitor headMonitor = rebuildMonitor.getHeadMonitor();
        FileMonitor lastMonitor = rebuildMonitor.getLastMonitor();
        // 备份文件Inode没有发生变化，直接更新
        FileMonitor currMonitor = monitor;
        for (int i = length - 1; i >= 0; i--) {
            File backupFile = backupFiles[i];
            Inode inode = inodeCache.get(backupFile.getName());
            if (inode == null) {
                // Inode不可用
                continue;
            }
            boolean existMonitor = true;
            if (currMonitor == null) {
                existMonitor = false;
                // Once the old chain has run out, a new monitor is created for this backup.
                currMonitor = new FileMonitor(FileWatcherFactory.getFileWatcher(monitor.getType(), monitor.getService()), backupFile.lastModified(), inodeCache.get(backupFile.getName()),
                        backupFile.getAbsolutePath(), backupFile.length(), monitor.getType(), monitor.getService());
                currMonitor.setLogType(LogType.BACKUP);
                if (lastMonitor != null) {
                    lastMonitor.setNext(currMonitor);
                }
            }
            // When the inode does not match, currMonitor stays the same and is compared against
            // the next, newer backup.
            if (currMonitor.getInode().isSame(inode)) {
                if (existMonitor) {
                    currMonitor.setLastModifiedMillis(backupFile.lastModified());
                    currMonitor.setFileName(backupFile.getAbsolutePath());
                    currMonitor.setLogType(LogType.BACKUP);
                    // Clearing the head makes a reused monitor the new head. Monitors that were
                    // placed before it are dropped from the rebuilt chain.
                    headMonitor = null;
                }
                if (headMonitor == null) {
                    headMonitor = currMonitor;
                    headFile = backupFile;
                } else if (lastMonitor == null) {
                    lastMonitor = currMonitor;
                    headMonitor.setNext(lastMonitor);
                } else {
                    lastMonitor.setNext(currMonitor);
                    lastMonitor = currMonitor;
                }
                currMonitor = currMonitor.getNext();
            }
        }
        return rebuildMonitor.setHeadMonitor(headMonitor).setLastMonitor(lastMonitor).setHeadFile(headFile);
    }

    /**
     * Appends a monitor for the current file, seeded with the file's present time and size, so
     * that only later changes register as modifications. A null inode is retried by
     * matchHeadInodeHandle once this monitor becomes the head.
     */
    private RebuildMonitor rebuildTheFileMonitor(File file, FileDataType type, ServiceConstants service, RebuildMonitor rebuildMonitor) {
        File headFile = rebuildMonitor.getHeadFile();
        FileMonitor headMonitor = rebuildMonitor.getHeadMonitor();
        FileMonitor lastMonitor = rebuildMonitor.getLastMonitor();
        Inode inode = null;
        try {
            inode = InodeFactory.createInode(file);
        } catch (Exception e) {
        }
        FileMonitor fileMonitor = new FileMonitor(FileWatcherFactory.getFileWatcher(type, service), file.lastModified(), inode, file.getAbsolutePath(), file.length(), type, service);
        // With an empty chain the current file becomes the head. With a head but no lastMonitor,
        // it is linked directly after the head.
        if (headMonitor == null) {
            headMonitor = fileMonitor;
            headFile = file;
        } else if (lastMonitor != null) {
            lastMonitor.setNext(fileMonitor);
        } else {
            lastMonitor = fileMonitor;
            headMonitor.setNext(lastMonitor);
        }
        return rebuildMonitor.setHeadMonitor(headMonitor).setLastMonitor(lastMonitor).setHeadFile(headFile);
    }


    /**
     * Returns false only when the existing inode belongs to a different file. When the inode is
     * missing, a fresh read that yields nothing or throws returns true and waits for a later pass.
     * A successful read sets the inode, starts watching and skips the comparison. Example:
     * register seeds time and size with 0, so the first pass on a 500-byte file calls fileModified
     * and then stores 500 and the real time.
     */
    private boolean matchHeadInodeHandle(File file, FileMonitor monitor) throws Exception {
        boolean isNew = false;
        if (monitor.getInode() == null) {
            // 自动重新创建
            try {
                Inode inode = InodeFactory.createInode(file);
                if (inode == null) {
                    return true;
                }
                monitor.setInode(inode);
                monitor.startWatch();
                isNew = true;
            } catch (Exception e) {
                return true;
            }
        }
        if (!isNew && !monitor.getInode().isSame(file)) {
            return false;
        }
        // Uses !=, so truncation is also reported as a modification, not just growth.
        if (monitor.getLastFileSize() != file.length()) {
            // 文件大小发生了改变
            monitor.fileModified(file);
        }
        monitor.setLastModifiedMillis(file.lastModified());
        monitor.setLastFileSize(file.length());
        return true;
    }

    /**
     * Sorted by modification time, newest first. The comparator never returns 0, so for equal
     * times the order depends on the sort.
     */
    private File[] getOrderFiles(File[] files) {
        // Sorts the given array in place and returns that same array.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return (o2.lastModified() >= o1.lastModified()) ? 1 : -1;
            }
        });
        return files;
    }

    /**
     * Lists sibling files named "<name>.<digits>". For app.log this accepts app.log.1 and
     * app.log.12, and rejects app.log itself, app.log1, app.log. (empty suffix) and app.log.1.gz.
     * File.listFiles returns null when the parent cannot be listed.
     */
    private File[] getBackupFiles(final File file) {
        File parentFile = file.getParentFile();
        return parentFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return isBackup(name);
            }

            private boolean isBackup(String name) {
                if (name.equals(file.getName())) {
                    return false;
                }
                if (!name.startsWith(file.getName())) {
                    return false;
                }
                char ch = '.';
                int i = name.lastIndexOf(ch);
                // The last dot must sit directly after the base name. For app.log.1.gz the last
                // dot is at index 9, not at 7, so it is rejected.
                if (i != file.getName().length()) {
                    return false;
                }
                Matcher matcher = indexPattern.matcher(name.substring(i + 1));
                if (!matcher.find()) {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * The monitor is seeded with time and size 0 so that the first pass sees a change. If the file
     * is already registered, the existing chain is kept and the new monitor is never started.
     * Without an inode the monitor is not started now; matchHeadInodeHandle retries on each pass.
     */
    public void register(File file, FileDataType type, ServiceConstants service) {
        Inode inode = null;
        try {
            inode = InodeFactory.createInode(file);
        } catch (Exception e) {
        }
        FileMonitor fileMonitor = new FileMonitor(FileWatcherFactory.getFileWatcher(type, service), 0L, inode, file.getAbsolutePath(), 0L, type, service);
        if (watchers.putIfAbsent(file, fileMonitor) != null) {
            return;
        }
        if (inode != null) {
            fileMonitor.startWatch();
        }
    }

    /**
     * Closes the whole chain from its current head. An unknown file does nothing.
     */
    public void remove(File file) {
        FileMonitor fileMonitor = watchers.remove(file);
        if (fileMonitor == null) {
            return;
        }
        fileMonitor.closeAll();
    }

    public void clear() {
        Set<Map.Entry<File, FileMonitor>> entries = watchers.entrySet();
        Iterator<Map.Entry<File, FileMonitor>> iterator = entries.iterator();
        // Each chain is closed before its entry is removed through the iterator, which
        // ConcurrentHashMap's entry set supports.
        while (iterator.hasNext()) {
            Map.Entry<File, FileMonitor> entry = iterator.next();
            FileMonitor fileMonitor = entry.getValue();
            if (fileMonitor != null) {
                fileMonitor.closeAll();
            }
            iterator.remove();
        }
    }
}
