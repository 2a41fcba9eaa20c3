/*
 * Checks that, once rules switch the agent on, a one-connection HikariCP pool reports its
 * configured JDBC URL through JdbcContext. It also checks that prepared, plain and callable
 * statements on that connection expose the SQL and bound values the agent records on them. The
 * values helper flattens the per-row parameter lists from JdbcContext into one list, so each
 * assertion can compare all batches at once. The pool is closed in finally whether or not an
 * assertion fails.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.csp.pts.plugin.common.jdbc.StatementAttachedField;
import com.alibaba.csp.pts.plugin.common.jdbc.filter.JdbcContext;
import com.alibaba.csp.pts.plugin.common.jdbc.filter.JdbcParameter;
import com.alibaba.csp.pts.test.AgentTestSupport;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs with the agent attached: HikariCP connections carry their JDBC URL, statements their SQL and
 * bound parameters, as the routers and tracers read them.
 */
class HikariInitializerTest {

    /**
     * Set on the pool and expected back unchanged from JdbcContext for the pooled connection.
     */
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";

    /**
     * Reads getSqlParameters row by row, in order, and keeps only each parameter's value. Two
     * batches bound as (1, "2") and (3, "4") flatten to [1, "2", 3, "4"], as the assertions below
     * expect.
     */
    private static List<Object> values(Statement statement, Connection connection) {
        List<Object> values = new ArrayList<Object>();
        for (List<JdbcParameter> row : JdbcContext.createInstance(connection, statement).getSqlParameters()) {
            for (JdbcParameter parameter : row) {
                values.add(parameter.getValue());
            }
        }
        return values;
    }

    @Test
    void connectionsAndStatementsCarryUrlSqlAndParameters() throws Exception {
        // The rules are applied before the pool exists, so every connection and statement the
        // assertions read is created with the agent enabled.
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true}}");
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(URL);
        dataSource.setUsername("root");
        dataSource.setMaximumPoolSize(1);
        try (Connection connection = dataSource.getConnection()) {
            assertEquals(URL, JdbcContext.createInstance(connection).getJdbcUrl());

            PreparedStatement prepared = connection.prepareStatement("select ? + ?");
            prepared.setInt(1, 1);
            prepared.setString(2, "2");
            assertEquals("select ? + ?", JdbcContext.createInstance(connection, prepared).getSqlStatement());
            // Before any addBatch, the current bindings read back as one row in index order.
            assertEquals(Arrays.<Object>asList(1, "2"), values(prepared, connection));
            prepared.addBatch();
            // The later assertion still expects the first batch's values after clearParameters, so
            // batched rows are kept apart from the bindings being cleared.
            prepared.clearParameters();
            prepared.setInt(1, 3);
            prepared.setString(2, "4");
            prepared.addBatch();
            assertEquals(Arrays.<Object>asList(1, "2", 3, "4"), values(prepared, connection));

            Statement statement = connection.createStatement();
            statement.executeQuery("select 1").close();
            statement.executeQuery("select 2").close();
            // Only the latest executed SQL is kept on a plain statement: after two queries, the
            // attached field holds the second.
            assertEquals("select 2", PTSFieldAccessor.getFieldValue(statement, StatementAttachedField.class).getSqlStatement());
            statement.addBatch("update t set a = 1");
            statement.addBatch("update t set a = 2");
            // Each addBatch on a plain statement appends its SQL string, in call order.
            assertEquals(Arrays.asList("update t set a = 1", "update t set a = 2"),
                PTSFieldAccessor.getFieldValue(statement, StatementAttachedField.class).getBatchSqlStatements());

            // Creates the procedure the callable statement calls; "create or replace" lets
            // repeated runs reuse the same database.
            connection.createStatement().execute("create or replace procedure pts_echo(in a int, in b int) select a + b");
            CallableStatement callable = connection.prepareCall("{call pts_echo(?, ?)}");
            callable.setInt(1, 7);
            // The second parameter is bound by name, and the expected list shows it lands in the
            // same position as an index-bound second parameter.
            callable.setInt("b", 8);
            callable.addBatch();
            assertEquals(Arrays.<Object>asList(7, 8), values(callable, connection));
            callable.clearParameters();
            callable.setInt(1, 9);
            callable.setInt("b", 10);
            callable.addBatch();
            // After clearParameters and a second batch, both batches come back in order: 7, 8,
            // then 9, 10.
            assertEquals(Arrays.<Object>asList(7, 8, 9, 10), values(callable, connection));
        } finally {
            dataSource.close();
        }
    }
}
