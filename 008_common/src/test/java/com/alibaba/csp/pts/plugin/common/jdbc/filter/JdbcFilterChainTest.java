/*
 * Writes a load-test route configuration to a file and loads it with DataSourceContainer.recovery.
 * It then builds proxy JDBC objects carrying a database URL, SQL and bound values and passes them
 * to JdbcFilterChain.beforeExecute. Whether the current thread carries the load-test marker
 * decides whether tables are renamed and which values pass the data check; loadTest sets that
 * marker, and leave clears it after each test.
 */
package com.alibaba.csp.pts.plugin.common.jdbc.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.config.datasource.DataSourceContainer;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.jdbc.StatementAttachedField;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;

/**
 * The generic JDBC step: data check on the bound values, then shadow tables for load-test traffic,
 * with the rules of the load-test configuration.
 */
class JdbcFilterChainTest {

    /**
     * Written with single quotes, which become double quotes before saving. In shop every table
     * but dict gets the pt_%s name, id is checked against offset 1000 and name against pt_%; in
     * crm only users is renamed, as users_shadow.
     */
    private static final String CONFIG = "{'route': {'enableAgent': true, 'enableDataCheck': true, 'mysql': ["
        + "{'database': 'shop', 'routeRule': {'routeMethod': 1, 'tableFormat': 'pt_%s', 'excludeTables': ['dict']},"
        + " 'checkRules': [{'checkMethod': 1, 'rules': [{'column': 'id', 'offsetType': 1, 'offset': 1000},"
        + "   {'column': 'name', 'offsetType': 2, 'format': 'pt_%'}]}]},"
        + "{'database': 'crm', 'routeRule': {'routeMethod': 1, 'tableFormat': '%s_shadow', 'includeTables': ['users']}}]}}";

    @BeforeAll
    static void config(@TempDir Path dir) throws Exception {
        System.setProperty("ahas.log.path", dir.toString());
        Path file = dir.resolve("pts.json");
        Files.write(file, CONFIG.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        new DataSourceContainer(null, file.toFile()).recovery();
    }

    @AfterEach
    void leave() {
        // Clears the thread's trace so a load-test marker from one test does not reach the next.
        SofaTraceContextHolder.getSofaTraceContext().clear();
    }

    private static void loadTest() {
        // A server span built from headers holding X-PTS-Test with the REDIRECT value is what
        // marks the thread as load-test traffic.
        TracerFactory.getServerTracer().serverReceived(TracerFactory.getServerTracer().extractFromHeaders(
            Collections.singletonMap("X-PTS-Test", TestBagEnum.REDIRECT.getValue())), EmptyTracingHandler.getInstance());
    }

    /** A prepared statement of the given database with its SQL and bound values attached, as the initializer does. */
    private static JdbcContext context(String db, String sql, Object... params) {
        // Both proxies answer null to every call, so the attached URL, SQL and parameters are all
        // the test sets up.
        Connection connection = (Connection) Proxy.newProxyInstance(loader(), new Class[] {Connection.class},
            (p, m, a) -> null);
        PreparedStatement statement = (PreparedStatement) Proxy.newProxyInstance(loader(),
            new Class[] {PreparedStatement.class}, (p, m, a) -> null);
        // The path of the URL names the database, e.g. .../shop?useSSL=false, and so selects which
        // rule applies.
        PTSFieldAccessor.setFieldValue(connection, "jdbc:mysql://127.0.0.1:3306/" + db + "?useSSL=false");
        StatementAttachedField field = new StatementAttachedField();
        field.setSqlStatement(sql, false);
        // Parameters are added last position first, each with its 1-based index: for (1000,
        // "pt_x") index 2 = "pt_x" is added, then index 1 = 1000.
        for (int i = params.length; i > 0; i--) {
            field.addParameter(new JdbcParameter(i, params[i - 1]));
        }
        PTSFieldAccessor.setFieldValue(statement, field);
        return JdbcContext.createInstance(connection, statement);
    }

    private static ClassLoader loader() {
        return JdbcFilterChainTest.class.getClassLoader();
    }

    private static String run(String db, String sql, Object... params) throws Exception {
        // Whitespace runs are collapsed so the expected SQL does not depend on the rewriter's line
        // breaks.
        return JdbcFilterChain.getInstance().beforeExecute(context(db, sql, params), sql).replaceAll("\\s+", " ");
    }

    @Test
    void loadTestTablesAreRewrittenExceptExcludedOrNotIncluded() throws Exception {
        loadTest();
        // orders becomes pt_orders while the excluded dict keeps its name.
        assertEquals("SELECT o.id FROM pt_orders o JOIN dict d ON o.d = d.id WHERE o.id = ?",
            run("shop", "select o.id from orders o join dict d on o.d = d.id where o.id = ?", 2000));
        assertEquals("UPDATE `pt_orders` SET name = ? WHERE id = ?",
            run("shop", "update `orders` set name = ? where id = ?", "pt_x", 1500L));
        // crm includes only users, so roles stays as written.
        assertEquals("SELECT * FROM users_shadow u, roles r WHERE u.r = r.id",
            run("crm", "select * from users u, roles r where u.r = r.id"));
    }

    @Test
    void valuesMustBeTestDataExactlyWhenTheTrafficIs() throws Exception {
        String sql = "insert into orders (id, name) values (?, ?)";
        assertEquals(sql, JdbcFilterChain.getInstance().beforeExecute(context("shop", sql, 5, "x"), sql));
        // 1000 reaches the id offset and "pt_x" matches pt_%, so each marks test data, which
        // normal traffic may not carry.
        assertThrows(PtsBlockException.class, () -> run("shop", sql, 1000, "x"));
        assertThrows(PtsBlockException.class, () -> run("shop", sql, 5, "pt_x"));
        loadTest();
        assertEquals("INSERT INTO pt_orders (id, name) VALUES (?, ?)", run("shop", sql, 1000, "pt_x"));
        // A 20-digit id beyond the long range still counts as at least 1000.
        assertEquals("INSERT INTO pt_orders (id, name) VALUES (?, ?)", run("shop", sql, "12345678901234567890", "pt_x"));
        // 999 is below the offset, so a load test may not write it.
        assertThrows(PtsBlockException.class, () -> run("shop", sql, 999, "pt_x"));
        assertThrows(PtsBlockException.class, () -> run("shop", sql, 1000, "x"));
    }

    private static void apply(Path file, String config) throws Exception {
        Files.write(file, config.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        new DataSourceContainer(null, file.toFile()).recovery();
    }

    @Test
    void anUpdatedConfigurationReplacesTheCachedRules(@TempDir Path dir) throws Exception {
        loadTest();
        assertEquals("SELECT * FROM pt_orders", run("shop", "select * from orders"));
        Path file = dir.resolve("pts.json");
        try {
            // Only the table format changes, to %s_b; getting orders_b shows that the reload
            // replaced the rules used just before.
            apply(file, CONFIG.replace("pt_%s", "%s_b"));
            assertEquals("SELECT * FROM orders_b", run("shop", "select * from orders"));
        } finally {
            // Restored even on failure so later tests see pt_ names again.
            apply(file, CONFIG);
        }
    }
}
