package com.alibaba.csp.pts.config.datasource;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * Receives the load-test configuration: a JSON document with the parts "system", "route" and "mock"
 * (see README), pulled from the address in the system property {@value #CONFIG_URL} (file: or http:)
 * at start and every {@value #CONFIG_INTERVAL} milliseconds after (default 5000); a changed document is
 * applied to the config managers, written to the backup file and announced to the
 * {@link com.alibaba.csp.pts.config.event.ConfigUpdateEventListener}s. When nothing arrives in time,
 * {@link #recovery()} applies the backup file ({@value #BACKUP_FILE}, default
 * {@code <ahas.log.path>/pts/pts-config-backup.json}).
 */
public class DataSourceContainer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceContainer.class);

    public static final String CONFIG_URL = "pts.config.url";
    public static final String CONFIG_INTERVAL = "pts.config.interval.ms";
    public static final String BACKUP_FILE = "pts.config.backup.file";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static volatile DataSourceContainer instance;

    private final String configUrl;
    private final File backupFile;
    private final CountDownLatch received = new CountDownLatch(1);
    private String lastConfig;

    /**
     * The agent's container, configured by system properties; it starts polling when first asked for.
     */
    public static DataSourceContainer getInstance() {
        if (instance == null) {
            synchronized (DataSourceContainer.class) {
                if (instance == null) {
                    DataSourceContainer container = new DataSourceContainer(System.getProperty(CONFIG_URL),
                        getBackupFile());
                    container.start(Long.getLong(CONFIG_INTERVAL, 5000L));
                    instance = container;
                }
            }
        }
        return instance;
    }

    /**
     * @param configUrl  where the configuration is pulled from, null for none
     * @param backupFile where every received configuration is written
     */
    public DataSourceContainer(String configUrl, File backupFile) {
        this.configUrl = configUrl;
        this.backupFile = backupFile;
    }

    /**
     * Polls the address (if any) on a daemon thread, the first time at once.
     */
    public void start(long intervalMillis) {
        if (configUrl == null || configUrl.isEmpty()) {
            LOGGER.warn("{} is not set, no load-test configuration will be received.", CONFIG_URL);
            return;
        }
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "pts-config-poller");
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, 0, Math.max(intervalMillis, 10L), TimeUnit.MILLISECONDS);
    }

    void poll() {
        try {
            URLConnection connection = new URL(configUrl).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setUseCaches(false);
            InputStream in = connection.getInputStream();
            try {
                receive(new String(readAll(in), UTF8));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LOGGER.warn("pull load-test configuration from {} failed: {}", configUrl, e.toString());
        }
    }

    /**
     * Applies a configuration unless it equals the last one; an applied configuration is written to the
     * backup file.
     */
    synchronized void receive(String json) throws IOException {
        if (json.equals(lastConfig)) {
            return;
        }
        // a document that fails is not tried again until it changes
        lastConfig = json;
        apply(json);
        try {
            writeBackup(json);
        } catch (IOException e) {
            LOGGER.warn("write load-test configuration backup to {} failed: {}", backupFile, e.toString());
        }
        RouteConfigManager.getInstance().fireConfigUpdated();
        received.countDown();
        LOGGER.info("load-test configuration received.");
    }

    /**
     * @return whether a configuration was received from the source within the time; false at once
     * when no source is set
     */
    public boolean waitConfigReceived(long timeout, TimeUnit unit) {
        if (configUrl == null || configUrl.isEmpty()) {
            return false;
        }
        try {
            return received.await(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Applies the configuration in the backup file.
     *
     * @return false when there is no readable backup
     */
    public synchronized boolean recovery() {
        if (backupFile == null || !backupFile.isFile()) {
            LOGGER.warn("no load-test configuration backup at {}", backupFile);
            return false;
        }
        try {
            InputStream in = new FileInputStream(backupFile);
            try {
                apply(new String(readAll(in), UTF8));
            } finally {
                in.close();
            }
            RouteConfigManager.getInstance().fireConfigUpdated();
            LOGGER.info("load-test configuration recovered from {}", backupFile);
            return true;
        } catch (Exception e) {
            LOGGER.warn("recovery from {} failed: {}", backupFile, e.toString());
            return false;
        }
    }

    /**
     * Parses every part first and only then makes them current, so a bad document changes nothing;
     * the callers announce the change once the configuration is in place.
     */
    private static void apply(String json) {
        JSONObject root = JSON.parseObject(json);
        if (root == null) {
            throw new IllegalArgumentException("empty load-test configuration");
        }
        Runnable system = SystemConfigManager.prepare(root.getJSONObject("system"));
        Runnable route = RouteConfigManager.prepare(root.getJSONObject("route"));
        Runnable mock = MockConfigManager.prepare(root.getJSONObject("mock"));
        system.run();
        route.run();
        mock.run();
    }

    private void writeBackup(String json) throws IOException {
        if (backupFile == null) {
            return;
        }
        File parent = backupFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(backupFile);
        try {
            out.write(json.getBytes(UTF8));
        } finally {
            out.close();
        }
    }

    private static File getBackupFile() {
        String path = System.getProperty(BACKUP_FILE);
        if (path != null && !path.isEmpty()) {
            return new File(path);
        }
        String logPath = System.getProperty("ahas.log.path");
        if (logPath == null || logPath.isEmpty()) {
            logPath = System.getProperty("user.home") + File.separator + "logs";
        }
        return new File(logPath, "pts" + File.separator + "pts-config-backup.json");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
