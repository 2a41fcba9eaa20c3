/*
 * With the agent's rules applied, checks that a Druid pool gets DruidShadowTableFilter among its
 * proxy filters and that the same query reads druid_orders for normal traffic and pt_druid_orders
 * once AgentTestSupport marks the thread as test traffic. It needs a MySQL-compatible server on
 * local port 3306 with database test, reached through the MariaDB driver.
 */
package com.alibaba.csp.pts.plugin.initializer.druid.v1x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.plugin.common.druid.DruidShadowTableFilter;
import com.alibaba.csp.pts.test.AgentTestSupport;
import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

import pts.shade.io.opentracing.Span;

/**
 * Runs with the agent attached: a Druid pool gets the pts filters when it is initialised, so SQL of
 * load-test traffic reads the shadow table.
 */
@Disabled("jvm-sandbox core (ASM7 visitor) cannot read sealed classes (ConstantDesc) on JDK 17: transform of DruidDataSource fails, runs unwoven")
class DruidInitializerTest {

    /**
     * Reads the name column of the first row; each table holds one row named after the table
     * itself, so the result shows which table was read.
     */
    private static String name(DruidDataSource dataSource) throws Exception {
        try (Connection connection = dataSource.getConnection();
             ResultSet rs = connection.createStatement().executeQuery("select name from druid_orders")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void poolGetsTheFiltersAndLoadTestSqlReadsTheShadowTable() throws Exception {
        // routeMethod 1 with tableFormat pt_%s maps druid_orders to pt_druid_orders for database
        // test.
        AgentTestSupport.applyRules("{\"route\":{\"enableAgent\":true,\"mysql\":[{\"database\":\"test\","
            + "\"routeRule\":{\"routeMethod\":1,\"tableFormat\":\"pt_%s\"}}]}}");
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setUrl("jdbc:mysql://127.0.0.1:3306/test");
        dataSource.setDriverClassName("org.mariadb.jdbc.Driver");
        dataSource.setUsername("root");
        try {
            try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
                // Both tables are recreated and filled before any check, so the result does not
                // depend on earlier runs.
                for (String table : new String[] {"druid_orders", "pt_druid_orders"}) {
                    statement.execute("create or replace table " + table + " (name varchar(20))");
                    statement.execute("insert into " + table + " values ('" + table + "')");
                }
            }
            // Checked after the first getConnection, which initialises the pool and so should have
            // added the filter.
            assertTrue(dataSource.getProxyFilters().contains(DruidShadowTableFilter.getInstance()));
            assertEquals("druid_orders", name(dataSource));
            // endTestTraffic in the finally block ends the test span even when the assertion
            // fails.
            Span span = AgentTestSupport.markTestTraffic();
            try {
                assertEquals("pt_druid_orders", name(dataSource));
            } finally {
                AgentTestSupport.endTestTraffic(span);
            }
        } finally {
            // Closes the pool and its connections whether or not the test passed.
            dataSource.close();
        }
    }
}
