package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.jdbc.StatementAttachedField;
import com.alibaba.csp.pts.test.AgentTestSupport;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached against MariaDB on 127.0.0.1:3306: load-test SQL goes to the shadow
 * table (statements and prepared statements) or to the shadow database of the rule, mixed data is
 * blocked, strict mode blocks a database with no rule.
 */
class HikariShadowRoutingTest {

    /**
     * Base URL without a database, so URL + "test" selects database test.
     */
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/";

    @Test
    void testTrafficGoesToShadowTablesAndDatabases() throws Exception {
        // Setup runs before markTestTraffic, so the agent sees normal traffic and the DDL and
        // DELETE statements hit the tables exactly as named.
        execute("test", "CREATE DATABASE IF NOT EXISTS pts_hikari");
        execute("test", "CREATE DATABASE IF NOT EXISTS pts_hikari_shadow");
        for (String table : new String[]{"test.hikari_orders", "test.pt_hikari_orders", "pts_hikari.hikari_orders", "pts_hikari_shadow.hikari_orders"}) {
            execute("test", "CREATE TABLE IF NOT EXISTS " + table + " (id BIGINT)");
            // Emptying each table lets the exact-list assertions at the end ignore rows from
            // earlier runs.
            execute("test", "DELETE FROM " + table);
        }
        // The entry for test routes by table and checks id against the offset. The entry for
        // pts_hikari routes whole connections to pts_hikari_shadow with the given user. Database
        // mysql has no entry, which strict routing mode turns into a block.
        AgentTestSupport.applyRules("{\"system\":{\"strictRoutingMode\":true},\"route\":{\"enableAgent\":true,\"enableDataCheck\":true,\"mysql\":["
            + "{\"database\":\"test\",\"routeRule\":{\"routeMethod\":1,\"tableFormat\":\"pt_%s\"},"
            + "\"checkRules\":[{\"checkMethod\":1,\"rules\":[{\"column\":\"id\",\"offsetType\":1,\"offset\":100000000}]}]},"
            + "{\"database\":\"pts_hikari\",\"routeRule\":{\"routeMethod\":2,\"database\":\"pts_hikari_shadow\",\"username\":\"root\",\"password\":\"\"}}]}}");
        HikariDataSource tables = dataSource("test");
        HikariDataSource database = dataSource("pts_hikari");
        // Points at database mysql, which has no rule; its first getConnection happens inside the
        // span, where the block is expected.
        HikariDataSource unrouted = dataSource("mysql");
        Span span = AgentTestSupport.markTestTraffic();
        // All connections and statements here are created after markTestTraffic, so they belong to
        // the test-traffic span.
        try (Connection connection = tables.getConnection(); Statement statement = connection.createStatement();
             PreparedStatement prepared = connection.prepareStatement("INSERT INTO hikari_orders (id) VALUES (?)");
             Connection shadowDb = database.getConnection(); Statement shadowDbStatement = shadowDb.createStatement()) {
            statement.executeUpdate("INSERT INTO hikari_orders (id) VALUES (100000001)");
            prepared.setLong(1, 100000002L);
            prepared.executeUpdate();
            // The id 3 is below the offset 100000000, so as load-test data it counts as mixed
            // data; the insert is blocked and row 3 appears in no table afterwards.
            prepared.setLong(1, 3L);
            assertThrows(PtsBlockException.class, prepared::executeUpdate, "test data below the offset is mixed data");
            // The SQL names hikari_orders unchanged, and the database rule makes the row land in
            // pts_hikari_shadow.hikari_orders.
            shadowDbStatement.executeUpdate("INSERT INTO hikari_orders (id) VALUES (100000004)");
            statement.addBatch("INSERT INTO hikari_orders (id) VALUES (100000005)");
            statement.addBatch("INSERT INTO hikari_orders (id) VALUES (100000006)");
            // Reads the batch the agent attached to the statement before it runs: both SQL strings
            // already name pt_hikari_orders. Collapsing whitespace makes the comparison ignore the
            // spacing of the rewritten SQL.
            assertEquals("[INSERT INTO pt_hikari_orders (id) VALUES (100000005), INSERT INTO pt_hikari_orders (id) VALUES (100000006)]",
                PTSFieldAccessor.getFieldValue(statement, StatementAttachedField.class).getBatchSqlStatements().toString().replaceAll("\\s+", " "));
            statement.executeBatch();
            // Database mysql has no rule, and strict routing mode refuses load-test connections to
            // it.
            assertThrows(PtsBlockException.class, unrouted::getConnection);
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // After the span the id 5 is normal traffic, so it stays in hikari_orders and the id check
        // does not block it.
        try (Connection connection = tables.getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("INSERT INTO hikari_orders (id) VALUES (5)");
        }
        // The shadow table holds the rows from the statement, the prepared statement and the batch
        // in id order; the blocked 3 is absent.
        assertEquals("[100000001, 100000002, 100000005, 100000006]", ids("test.pt_hikari_orders"));
        assertEquals("[5]", ids("test.hikari_orders"));
        assertEquals("[100000004]", ids("pts_hikari_shadow.hikari_orders"));
        // The database-routed insert left the original pts_hikari table empty.
        assertEquals("[]", ids("pts_hikari.hikari_orders"));
        tables.close();
        database.close();
        unrouted.close();
    }

    /**
     * Builds a pool with the no-argument constructor, which starts on the first getConnection; an
     * initialization fail timeout of -1 keeps pool start from failing fast on its first connection
     * attempt.
     */
    private static HikariDataSource dataSource(String db) {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(URL + db);
        dataSource.setUsername("root");
        dataSource.setPassword("");
        dataSource.setMinimumIdle(1);
        dataSource.setInitializationFailTimeout(-1);
        return dataSource;
    }

    private static void execute(String db, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL + db, "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Connects to database test, but the table argument carries its own database, so any of the
     * four tables can be read. Ids are joined with ", " inside brackets to match List.toString,
     * e.g. [100000001, 100000002]; an empty table gives [].
     */
    private static String ids(String table) throws SQLException {
        StringBuilder ids = new StringBuilder();
        try (Connection connection = DriverManager.getConnection(URL + "test", "root", "");
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT id FROM " + table + " ORDER BY id")) {
            while (rs.next()) {
                ids.append(ids.length() == 0 ? "" : ", ").append(rs.getLong(1));
            }
        }
        return "[" + ids + "]";
    }
}
