/*
 * Wraps the Connection and optional Statement of one JDBC call and exposes, for the filters, the
 * SQL text, the bound parameters and the connection's URL. SQL and parameters come from the
 * StatementAttachedField held on the statement, fetched through PTSFieldAccessor on first use and
 * kept in this context; the URL is read the same way from the connection. A context made with only
 * a connection has no statement, so its SQL getter returns null and its parameter getter an empty
 * list.
 */
package com.alibaba.csp.pts.plugin.common.jdbc.filter;

import com.alibaba.csp.pts.plugin.common.jdbc.StatementAttachedField;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JdbcContext {
    private Connection connection;
    private Statement statement;
    private StatementAttachedField field;

    public static JdbcContext createInstance(Connection connection) {
        return new JdbcContext(connection);
    }

    public static JdbcContext createInstance(Connection connection, Statement statement) {
        return new JdbcContext(connection, statement);
    }

    public JdbcContext(Connection connection, Statement statement) {
        this.connection = connection;
        this.statement = statement;
    }

    public JdbcContext(Connection connection) {
        this.connection = connection;
    }

    /**
     * The field is looked up once per context; if the lookup returns null it is tried again on the
     * next call.
     */
    private StatementAttachedField lazyGetField() {
        if (statement!=null && field==null) {
            field = (StatementAttachedField)PTSFieldAccessor.getFieldValue(statement, StatementAttachedField.class);
        }
        return field;
    }

    public String getSqlStatement() {
        field = lazyGetField();
        if (field == null) {
            return null;
        }

        // PreparedStatement is tested first because it is also a Statement; its SQL is the single
        // recorded text.
        if (statement instanceof PreparedStatement) {
            return field.getSqlStatement();
        }

        if (statement instanceof Statement) {
            // Statement 可能是 batch sql
            List<String> statements = field.getBatchSqlStatements();
            if (statements == null) {
                return null;
            }
            // Batch SQL is joined with a semicolon after any entry lacking one, e.g. ["select 1",
            // "delete from t;"] gives "select 1;delete from t;".
            StringBuilder builder = new StringBuilder();
            for (String sql : statements) {
                builder.append(sql);
                if (!sql.trim().endsWith(";")) {
                    builder.append(";");
                }
            }
            return builder.toString();
        }
        return null;
    }

    public List<List<JdbcParameter>> getSqlParameters() {
        field = lazyGetField();
        if (field == null) {
            return Collections.emptyList();
        }

        if (statement instanceof PreparedStatement) {
            // Batch rows take precedence; otherwise the current parameters become a one-row list.
            // Plain Statements get an empty list.
            if (field.getBatchParameters() != null && !field.getBatchParameters().isEmpty()) {
                return field.getBatchParameters();

            } else if (field.getParameters() != null) {
                return Arrays.asList(field.getParameters());
            }
        }

        return Collections.emptyList();
    }

    public <T> T getStatement(Class<T> clazz) {
        if (clazz.isInstance(statement)) {
            return (T) statement;
        }
        return null;
    }

    public String getJdbcUrl() {
        if (connection == null) {
            return null;
        }

        // Takes the String-typed value PTSFieldAccessor holds for the connection as its JDBC URL.
        return (String) PTSFieldAccessor.getFieldValue(connection, String.class);
    }
}
