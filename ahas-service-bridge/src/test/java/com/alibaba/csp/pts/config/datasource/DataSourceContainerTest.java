/*
 * Drives DataSourceContainer against files in a per-test temporary directory. start polls a file
 * URI, and each changed content is applied, written to the backup file and announced to listeners
 * registered on RouteConfigManager. recovery falls back to the backup when nothing arrived. Each
 * listener reads the MySQL table format at the moment it is called, so every queue entry records
 * the state a listener actually saw.
 */
package com.alibaba.csp.pts.config.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.model.config.route.sql.route.SqlTableRouteRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration source: a polled address, the backup file and the update listeners.
 */
class DataSourceContainerTest {

    /**
     * JUnit creates a fresh directory for each test, so no test sees another test's source or
     * backup file.
     */
    @TempDir
    Path dir;

    /**
     * Builds the smallest document with one MySQL table rule for shop. The format is pasted in
     * unescaped, so it must not contain quotes or backslashes.
     */
    private static String mysql(String tableFormat) {
        return "{\"route\": {\"enableAgent\": true, \"mysql\": [{\"database\": \"shop\", "
            + "\"routeRule\": {\"routeMethod\": 1, \"tableFormat\": \"" + tableFormat + "\"}}]}}";
    }

    /**
     * Throws NullPointerException if no rule for shop is applied, because the cast lets null
     * through but the getter call does not.
     */
    private static String tableFormat() {
        return ((SqlTableRouteRule) RouteConfigManager.getMySQLConfigHolder().getRouteRule("shop")).getTableFormat();
    }

    /**
     * Covers the whole cycle: the first read, a rewrite picked up by polling, the backup content,
     * and no repeat for unchanged content.
     */
    @Test
    void everyChangeOfThePolledFileIsAppliedBackedUpAndAnnounced() throws Exception {
        final BlockingQueue<String> updates = new LinkedBlockingQueue<String>();
        RouteConfigManager.getInstance().registerListener(() -> updates.add(tableFormat()));
        File source = dir.resolve("pts-config.json").toFile();
        File backup = dir.resolve("backup/pts-config-backup.json").toFile();
        Files.write(source.toPath(), mysql("pt_%s").getBytes(StandardCharsets.UTF_8));

        DataSourceContainer container = new DataSourceContainer(source.toURI().toString(), backup);
        // The argument is the polling interval. waitConfigReceived then blocks until the first
        // document has been applied or the timeout ends.
        container.start(50);
        assertTrue(container.waitConfigReceived(5, TimeUnit.SECONDS));
        assertEquals("pt_%s", updates.poll(5, TimeUnit.SECONDS));

        Files.write(source.toPath(), mysql("shadow_%s").getBytes(StandardCharsets.UTF_8));
        assertEquals("shadow_%s", updates.poll(5, TimeUnit.SECONDS));
        // The backup holds the exact latest text, and its backup directory did not exist before,
        // so the container creates it.
        assertEquals(mysql("shadow_%s"), new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        // an unchanged file is not applied again
        assertNull(updates.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void anUnwritableBackupStillAnnouncesTheConfiguration() throws Exception {
        final BlockingQueue<String> updates = new LinkedBlockingQueue<String>();
        RouteConfigManager.getInstance().registerListener(() -> updates.add(tableFormat()));
        File source = dir.resolve("pts-config.json").toFile();
        Files.write(source.toPath(), mysql("nobak_%s").getBytes(StandardCharsets.UTF_8));
        // the backup's parent is a regular file, so the backup cannot be written
        DataSourceContainer container = new DataSourceContainer(source.toURI().toString(), new File(source, "backup.json"));
        container.start(50);
        assertTrue(container.waitConfigReceived(5, TimeUnit.SECONDS));
        // The listener still fires with the new format, so a failed backup write does not stop the
        // update.
        assertEquals("nobak_%s", updates.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Polls a file that does not exist, then places a backup by hand and recovers from it.
     */
    @Test
    void waitTimesOutThenRecoveryReadsTheBackup() throws Exception {
        File backup = dir.resolve("pts-config-backup.json").toFile();
        DataSourceContainer container = new DataSourceContainer(dir.resolve("absent.json").toUri().toString(), backup);
        container.start(50);
        assertFalse(container.waitConfigReceived(200, TimeUnit.MILLISECONDS));
        // With neither the source nor the backup present, recovery reports false.
        assertFalse(container.recovery());

        Files.write(backup.toPath(), mysql("bak_%s").getBytes(StandardCharsets.UTF_8));
        // recovery applies the backup content directly, so the agent flag and the table format
        // come from it.
        assertTrue(container.recovery());
        assertTrue(RouteConfigManager.enableAgent());
        assertEquals("bak_%s", tableFormat());
    }

    @Test
    void aBrokenConfigurationChangesNothing() throws Exception {
        ConfigHoldersTest.apply(mysql("pt_%s"));
        // The value 3 cannot be read as a mock section, so receive throws. The empty MySQL list in
        // the same document is not applied either, because the format set before survives.
        assertThrows(RuntimeException.class, () -> ConfigHoldersTest.apply("{\"route\": {\"mysql\": []}, \"mock\": 3}"));
        assertEquals("pt_%s", tableFormat());
    }
}
