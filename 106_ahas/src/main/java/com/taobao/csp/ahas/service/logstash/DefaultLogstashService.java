/*
 * Collects local log files for upload. For each service's server name, it keeps the set of
 * registered file paths, and it hands each newly registered path to a FileWatcherManager. That
 * manager runs every 10 seconds on its own single-thread scheduler. doStart starts this scheduler
 * and then registers four default agent and gateway logs. Removal goes through the same
 * per-service set, and doDestroy cancels the scheduled tasks and clears both the name map and the
 * manager.
 */
package com.taobao.csp.ahas.service.logstash;

import com.google.inject.Inject;
import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.api.client.ClientInfoService;
import com.taobao.csp.ahas.service.api.logstash.FileDataType;
import com.taobao.csp.ahas.service.api.logstash.LogstashService;
import com.taobao.csp.ahas.service.api.service.AbstractService;
import com.taobao.csp.ahas.service.api.service.OrderConstants;
import com.taobao.csp.ahas.service.api.thread.ThreadPoolService;
import com.taobao.csp.ahas.service.api.transport.TransportService;
import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.transport.api.ServiceConstants;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@Order(OrderConstants.LOGSTASH_SERVICE)
public class DefaultLogstashService extends AbstractService implements LogstashService {

    private static final Logger LOGGER = LoggerInit.LOGGER;

    /**
     * Filled by Guice field injection, not by the constructor; ServiceModule binds this type to
     * TransportServiceProvider.
     */
    @Inject
    private TransportService transportService;

    /**
     * Also injected by Guice, through ClientInfoServiceProvider.
     */
    @Inject
    private ClientInfoService clientInfoService;

    /**
     * Maps a server name to the file paths registered for it. Each set is guarded by synchronizing
     * on the set itself.
     */
    private ConcurrentHashMap<String, Set<String>> files = new ConcurrentHashMap<String, Set<String>>();

    private ConcurrentHashMap<String, List<Long>> fileInodes = new ConcurrentHashMap<String, List<Long>>();

    private ScheduledExecutorService recordFileOffsetExecutorService;

    private FileOffsetRecorder offsetRecorder = new FileOffsetRecorder();

    private ScheduledExecutorService fileWatcherExecutorService;

    private FileWatcherManager fileWatcherManager = new FileWatcherManager();

    private ScheduledFuture<?> recordFileOffset;

    private ScheduledFuture<?> fileWatcherScheduledFuture;

    public DefaultLogstashService() {
        super("logstash");
    }

    @Override
    protected void doStart() throws Exception {
        // The watcher task is scheduled first, and its first run comes 10 seconds later, after
        // these registrations.
        startFileWatcher();
        registerDefaultLog();
    }


    private void registerDefaultLog() {
        // With ahas.log.path set to "/logs", the first path is "/logs/ahas/ahas-sandbox.log". If
        // the property is unset, logbase is null and the paths begin with "null/".
        String logbase = System.getProperty("ahas.log.path");
        String sandboxLog = logbase + "/ahas/ahas-sandbox.log";
        LOGGER.info("Register {} file watcher.", sandboxLog);
        // All four logs use METRIC and JAVA_AGENT_LOG, so they share one name set under that
        // service's server name.
        register(FileDataType.METRIC, sandboxLog, ServiceConstants.DataProcess.JAVA_AGENT_LOG);

        String agentLog = logbase + "/ahas/ahas-agent.log";
        LOGGER.info("Register {} file watcher.", agentLog);
        register(FileDataType.METRIC, agentLog, ServiceConstants.DataProcess.JAVA_AGENT_LOG);

        String agwLog = logbase + "/agw/agw.log";
        LOGGER.info("Register {} file watcher.", agwLog);
        register(FileDataType.METRIC, agwLog, ServiceConstants.DataProcess.JAVA_AGENT_LOG);

        agwLog = logbase + "/agw/agw-perf.log";
        LOGGER.info("Register {} file watcher.", agwLog);
        register(FileDataType.METRIC, agwLog, ServiceConstants.DataProcess.JAVA_AGENT_LOG);
    }

    private void startOffsetRecord() {
        // Runs offsetRecorder on its own thread, first after 10 seconds and then 60 seconds after
        // each run ends.
        recordFileOffsetExecutorService = ThreadPoolService.createSingleThreadScheduledExecutor("logstash-index");
        recordFileOffset = recordFileOffsetExecutorService.
                scheduleWithFixedDelay(offsetRecorder, 10, 60, TimeUnit.SECONDS);
    }

    private void startFileWatcher() {
        fileWatcherExecutorService = ThreadPoolService.createSingleThreadScheduledExecutor("logstash-watcher");
        // With a fixed delay, each run starts 10 seconds after the previous one finishes, so runs
        // on this single thread never overlap.
        fileWatcherScheduledFuture = fileWatcherExecutorService.
                scheduleWithFixedDelay(fileWatcherManager, 10, 10, TimeUnit.SECONDS);
    }


    @Override
    protected void doRestart() throws Exception {

    }

    @Override
    protected void doPause() throws Exception {

    }

    @Override
    protected void doDestroy() {

        // cancel(true) also interrupts a run that is in progress.
        if (recordFileOffset != null) {
            recordFileOffset.cancel(true);
        }

        if (fileWatcherScheduledFuture != null) {
            fileWatcherScheduledFuture.cancel(true);
        }

        // Clearing the names means a later register of the same path returns true again and
        // re-adds it to the manager.
        files.clear();
        fileWatcherManager.clear();
    }

    @Override
    public boolean register(FileDataType type, String file, ServiceConstants service) {
        Set<String> fileNames = new HashSet<String>();
        // putIfAbsent keeps one set per server name even when two threads register at once; the
        // thread that loses uses the set already stored.
        Set<String> oldFileNames = files.putIfAbsent(service.getServerName(), fileNames);
        if (oldFileNames != null) {
            fileNames = oldFileNames;
        }
        boolean result;
        synchronized (fileNames) {
            // add returns false for a path already present, so a path registered twice gets one
            // watcher and the second call returns false.
            result = fileNames.add(file);
            if (result) {
                fileWatcherManager.register(new File(file), type, service);
            }
        }
        return result;
    }


    @Override
    public void remove(String serverName, String file) {
        // An unknown server name is a no-op.
        Set<String> fileNames = files.get(serverName);
        if (fileNames == null) {
            return;
        }
        // This removal is synchronized on the set, like register.
        synchronized (fileNames) {
            fileNames.remove(file);
            // The manager entry is looked up by a new File built from the same path string that
            // register used.
            fileWatcherManager.remove(new File(file));
        }
    }

    @Override
    public void remove(String serverName) {
        Set<String> fileNames = files.get(serverName);
        if (fileNames == null) {
            return;
        }
        // iterate over a copy, remove(serverName, fileName) modifies the set
        Set<String> copy;
        // The copy is taken under the lock, and each remove call below locks the set again for its
        // own entry.
        synchronized (fileNames) {
            copy = new HashSet<String>(fileNames);
        }
        for (String fileName : copy) {
            remove(serverName, fileName);
        }
    }
}
