/*
 * Loads a rule for database test and builds a Druid pool to a local MariaDB with the three filters
 * as proxy filters. It then creates pts009_orders and its shadow pt_pts009_orders. Rows are
 * inserted as prepared-statement batches and read back with plain queries, and the load-test
 * marker on the thread decides which table a statement reaches and which ids pass. The pool and
 * tables are shared by both tests. The first test depends on the order of its steps: normal rows
 * first, then the marker, then clearing the marker to read the normal table.
 */
package com.alibaba.csp.pts.plugin.common.druid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.config.datasource.DataSourceContainer;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.alibaba.csp.pts.tracer.plugin.sofa.reporter.DigestFileReporter;
import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.pool.DruidDataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;

/**
 * The three pts filters on a Druid pool over MariaDB (127.0.0.1:3306, db test), added to its proxy
 * filters as the Druid initializer does: shadow tables and the data check for the rule of the
 * database, one client span per execute.
 */
class DruidFiltersTest {

    /**
     * Every table of test is renamed with pt_%s; an id of 1000 or more is test data, so 1001
     * passes only under a load test and 5 only outside one.
     */
    private static final String CONFIG = "{'route': {'enableAgent': true, 'enableDataCheck': true, 'mysql': [{'database': 'test',"
        + " 'routeRule': {'routeMethod': 1, 'tableFormat': 'pt_%s'},"
        + " 'checkRules': [{'checkMethod': 1, 'rules': [{'column': 'id', 'offsetType': 1, 'offset': 1000}]}]}]}}";

    private static DruidDataSource dataSource;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        System.setProperty("ahas.log.path", dir.toString());
        Path file = dir.resolve("pts.json");
        Files.write(file, CONFIG.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        new DataSourceContainer(null, file.toFile()).recovery();
        dataSource = new DruidDataSource();
        dataSource.setUrl("jdbc:mysql://127.0.0.1:3306/test");
        dataSource.setDriverClassName("org.mariadb.jdbc.Driver");
        dataSource.setUsername("root");
        // Set here, yet the first test asserts the pool reports false once a statement has run.
        dataSource.setPoolPreparedStatements(true);
        dataSource.setProxyFilters(Arrays.<Filter>asList(DruidTracingFilter.getInstance(),
            DruidSecurityCheckFilter.getInstance(), DruidShadowTableFilter.getInstance()));
        // No load-test marker is on the thread yet, so both tables are dropped and created under
        // the names written.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String table : new String[] {"pts009_orders", "pt_pts009_orders"}) {
                statement.execute("drop table if exists " + table);
                statement.execute("create table " + table + " (id bigint)");
            }
        }
    }

    @AfterAll
    static void stop() {
        dataSource.close();
    }

    @AfterEach
    void leave() {
        SofaTraceContextHolder.getSofaTraceContext().clear();
    }

    private static void loadTest() {
        TracerFactory.getServerTracer().serverReceived(TracerFactory.getServerTracer().extractFromHeaders(
            Collections.singletonMap("X-PTS-Test", TestBagEnum.REDIRECT.getValue())), EmptyTracingHandler.getInstance());
    }

    /**
     * All ids go in one batch of one prepared statement, so a test id and a normal id end up in
     * the same check.
     */
    private static void insert(long... ids) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("insert into pts009_orders (id) values (?)")) {
            for (long id : ids) {
                statement.setLong(1, id);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /** Druid hands the block on as the cause of an SQLException. */
    private static void blocked(long... ids) {
        Throwable e = assertThrows(SQLException.class, () -> insert(ids));
        assertTrue(e.getCause() instanceof PtsBlockException, String.valueOf(e.getCause()));
    }

    /**
     * Returns ids in ascending order separated by spaces, e.g. "5 6", or "" for an empty table;
     * the query passes through the filters, so under a load test it reads the shadow table.
     */
    private static String ids(String table) throws SQLException {
        StringBuilder ids = new StringBuilder();
        try (Connection connection = dataSource.getConnection();
             ResultSet rs = connection.createStatement().executeQuery("select id from " + table + " order by id")) {
            while (rs.next()) {
                ids.append(rs.getLong(1)).append(' ');
            }
        }
        return ids.toString().trim();
    }

    @Test
    void loadTestRowsGoToTheShadowTableAndMixedValuesAreBlocked() throws Exception {
        insert(5, 6);
        assertFalse(dataSource.isPoolPreparedStatements());
        blocked(1005);
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // A literal statement added to a batch is refused already at addBatch.
            Throwable e = assertThrows(SQLException.class, () -> statement.addBatch("insert into pts009_orders (id) values (1005)"));
            assertTrue(e.getCause() instanceof PtsBlockException, String.valueOf(e.getCause()));
        }
        loadTest();
        insert(1001);
        // 1002 is test data but 7 is not, so the whole batch is refused and the shadow table keeps
        // only 1001.
        blocked(1002, 7);
        assertEquals("1001", ids("pts009_orders"));
        // Without the marker the same query reads the real table, where only 5 and 6 were written.
        SofaTraceContextHolder.getSofaTraceContext().clear();
        assertEquals("5 6", ids("pts009_orders"));
    }

    @Test
    void eachExecuteIsAClientSpan() throws Exception {
        loadTest();
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.executeQuery("select count(*) from pts009_orders").close();
            // A missing table makes the execute fail, which the digest records with result code
            // 500.
            assertThrows(SQLException.class, () -> statement.executeQuery("select * from pts009_no_such_table"));
        }
        String digest = new String(Files.readAllBytes(DigestFileReporter.getDigestFile().toPath()), StandardCharsets.UTF_8);
        // The body is the rewritten SQL as the digest writes it, with an escaped line break and
        // the shadow table name.
        assertTrue(digest.matches("(?s).*\"rpc.body\":\"SELECT count\\(\\*\\)\\\\nFROM pt_pts009_orders\".*"), digest);
        // Each [^\n]* keeps the matched fields within one digest line, so they belong to one span.
        assertTrue(digest.matches("(?s).*\"kind\":\"client\"[^\\n]*\"rpc.api\":\"SELECT\"[^\\n]*"
            + "\"rpc.endpoint\":\"jdbc:mysql://127.0.0.1:3306/test\"[^\\n]*\"rpc.result.code\":\"200\".*"), digest);
        assertTrue(digest.matches("(?s).*pts009_no_such_table[^\\n]*\"rpc.result.code\":\"500\".*"), digest);
    }
}
