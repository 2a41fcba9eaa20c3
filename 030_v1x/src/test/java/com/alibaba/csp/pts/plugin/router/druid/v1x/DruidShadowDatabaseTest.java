/*
 * Checks database routing for Druid pools under strict routing mode, with one rule mapping
 * database test to test_pts_shadow. While load-test traffic is marked, an insert lands in the
 * shadow database and a pool for a database with no rule is blocked. After the mark ends, an
 * insert lands in test. Plain DriverManager connections create the tables and count rows outside
 * the pools and the agent's rules.
 */
package com.alibaba.csp.pts.plugin.router.druid.v1x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached against MariaDB on 127.0.0.1:3306: load-test traffic gets its
 * connections from the shadow database of the rule, strict mode blocks a database with no rule.
 */
@Disabled("jvm-sandbox core (ASM7 visitor) cannot read sealed classes (ConstantDesc) on JDK 17: transform of DruidDataSource fails, runs unwoven")
class DruidShadowDatabaseTest {

    /**
     * Base URL without a database; each helper appends the database name.
     */
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/";

    @Test
    void testTrafficWritesToTheShadowDatabase() throws Exception {
        // The first pass, against test, creates test_pts_shadow before the second pass connects to
        // it. Each database then gets an emptied druid_orders table.
        for (String db : new String[]{"test", "test_pts_shadow"}) {
            execute(db, "CREATE DATABASE IF NOT EXISTS test_pts_shadow");
            execute(db, "CREATE TABLE IF NOT EXISTS druid_orders (id BIGINT)");
            execute(db, "DELETE FROM druid_orders");
        }
        // The rule names the shadow database test_pts_shadow and its credentials for traffic to
        // test. strictRoutingMode is what makes the pool for mysql, which has no rule, throw
        // below.
        AgentTestSupport.applyRules("{\"system\":{\"strictRoutingMode\":true},\"route\":{\"enableAgent\":true,\"mysql\":["
            + "{\"database\":\"test\",\"routeRule\":{\"routeMethod\":2,\"database\":\"test_pts_shadow\",\"username\":\"root\",\"password\":\"\"}}]}}");
        DruidDataSource dataSource = dataSource("test");
        DruidDataSource unrouted = dataSource("mysql");
        Span span = AgentTestSupport.markTestTraffic();
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("INSERT INTO druid_orders VALUES (1)");
            // Inside the marked span, asking the unruled mysql pool for a connection throws
            // PtsBlockException.
            assertThrows(PtsBlockException.class, unrouted::getConnection);
        } finally {
            AgentTestSupport.endTestTraffic(span);
        }
        // After the mark ends, the same pool reaches the real database.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("INSERT INTO druid_orders VALUES (2)");
        }
        // Row 1 exists only in the shadow and row 2 only in test, so each insert went to exactly
        // one database.
        assertEquals(1, count("test_pts_shadow", 1));
        assertEquals(0, count("test_pts_shadow", 2));
        assertEquals(1, count("test", 2));
        assertEquals(0, count("test", 1));
        dataSource.close();
        unrouted.close();
    }

    private static DruidDataSource dataSource(String db) {
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setUrl(URL + db);
        dataSource.setUsername("root");
        dataSource.setPassword("");
        return dataSource;
    }

    private static void execute(String db, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL + db, "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Returns how many druid_orders rows in the given database have that id, read from the single
     * COUNT row.
     */
    private static int count(String db, long id) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL + db, "root", "");
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM druid_orders WHERE id = " + id)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
