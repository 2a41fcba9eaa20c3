/*
 * Checks the SQL text helpers in SqlUtil. getOperator finds the statement keyword past comments,
 * JDBC call escapes and parentheses. getJdbcShortUrl strips credentials and parameters from a JDBC
 * URL. format collapses a statement onto one line.
 */
package com.alibaba.csp.pts.util.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SqlUtilTest {

    @Test
    void operatorIsTheStatementKeyword() {
        assertEquals("SELECT", SqlUtil.getOperator("  select * from t where id = ?"));
        // Block and line comments before the keyword are expected to be skipped.
        assertEquals("INSERT", SqlUtil.getOperator("/* hint */ INSERT INTO t VALUES (1)"));
        assertEquals("UPDATE", SqlUtil.getOperator("-- note\nupdate t set a = 1"));
        // The JDBC escape braces and the ?= result marker are skipped to reach CALL.
        assertEquals("CALL", SqlUtil.getOperator("{?= call proc(?)}"));
        assertEquals("SELECT", SqlUtil.getOperator("(select 1) union (select 2)"));
        // Text that starts with no SQL keyword, or empty text, gives null.
        assertNull(SqlUtil.getOperator("1 + 1"));
        assertNull(SqlUtil.getOperator(""));
    }

    @Test
    void shortUrlDropsCredentialsAndParameters() {
        assertEquals("jdbc:mysql://127.0.0.1:3306/test",
            SqlUtil.getJdbcShortUrl("jdbc:mysql://127.0.0.1:3306/test?useSSL=false&password=x"));
        // For SQL Server, only databaseName is kept from the properties; password and encrypt are
        // dropped.
        assertEquals("jdbc:sqlserver://h:1433;databaseName=erp",
            SqlUtil.getJdbcShortUrl("jdbc:sqlserver://h:1433;password=x;databaseName=erp;encrypt=false"));
        // An unrecognized URL is cut at its first semicolon.
        assertEquals("jdbc:h2:mem:test", SqlUtil.getJdbcShortUrl("jdbc:h2:mem:test;MODE=MySQL"));
        assertNull(SqlUtil.getJdbcShortUrl(null));
    }

    @Test
    void formatPutsTheStatementOnOneLine() {
        // Newlines, tabs and runs of spaces become single spaces, and trailing blanks are trimmed.
        assertEquals("select a from t where b = ?", SqlUtil.format("select a\n  from t\n\twhere b = ?  "));
    }
}
