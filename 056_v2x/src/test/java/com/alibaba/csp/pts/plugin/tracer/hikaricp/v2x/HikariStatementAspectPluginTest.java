/*
 * Opens a Hikari pool on the local test database and checks the digest line for each kind of
 * statement it runs. It runs a prepared query twice, then a plain query, a two-statement batch and
 * a query on a missing table. rpc.api is expected to be the leading SQL keyword, and rpc.body the
 * SQL text with its placeholders kept. rpc.param holds the bound values in brackets, and a batch
 * body joins the statements with ";" after each one. The failing query throws SQLException and
 * must be recorded with result code "500".
 */
package com.alibaba.csp.pts.plugin.tracer.hikaricp.v2x;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.test.AgentTestSupport;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached, against the MariaDB on 127.0.0.1:3306 (root, no password, db test).
 */
class HikariStatementAspectPluginTest {

    @Test
    void statementsBecomeClientSpans() throws Exception {
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl("jdbc:mariadb://127.0.0.1:3306/test");
        dataSource.setUsername("root");
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement("SELECT ? + 1")) {
                statement.setInt(1, 41);
                statement.executeQuery().close();
                // The same prepared statement runs again with a new value, and the test expects a
                // separate line whose rpc.param is [42] and whose body is unchanged.
                statement.setInt(1, 42);
                statement.executeQuery().close();
            }
            String line = AgentTestSupport.awaitDigest("\"rpc.body\":\"SELECT ? + 1\"");
            assertTrue(line.contains("\"rpc.type\":6") && line.contains("\"rpc.api\":\"SELECT\"")
                && line.contains("\"rpc.endpoint\":\"jdbc:mariadb://127.0.0.1:3306/test\"") && line.contains("\"rpc.param\":\"[41]\"")
                && line.contains("\"rpc.result.code\":\"200\""), line);
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.param\":\"[42]\"").contains("\"rpc.body\":\"SELECT ? + 1\""));
            try (Statement statement = connection.createStatement()) {
                statement.executeQuery("SELECT 'pts-plain'").close();
                statement.addBatch("SET @pts_batch = 1");
                statement.addBatch("SET @pts_batch = 2");
                statement.executeBatch();
            }
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.body\":\"SELECT 'pts-plain'\"").contains("\"rpc.api\":\"SELECT\""));
            // Example: "SET @pts_batch = 1" and "SET @pts_batch = 2" become the body "SET
            // @pts_batch = 1;SET @pts_batch = 2;" in one line, with rpc.api "SET".
            assertTrue(AgentTestSupport.awaitDigest("\"rpc.body\":\"SET @pts_batch = 1;SET @pts_batch = 2;\"").contains("\"rpc.api\":\"SET\""));

            assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("SELECT * FROM pts_missing_table"));
            assertTrue(AgentTestSupport.awaitDigest("pts_missing_table").contains("\"rpc.result.code\":\"500\""));
        } finally {
            dataSource.close();
        }
    }
}
