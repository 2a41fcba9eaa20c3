/*
 * Per-statement holder for SQL text and bound parameters that the JDBC filters read back through
 * JdbcContext. The single SQL and parameter list belong to the current execution, while
 * addBatchSqlStatement and addBatchParameter collect entries for batch execution.
 * addBatchParameter moves the current parameter list into the batch list and empties it, so
 * parameters set afterwards start the next batch row. Lists are created lazily, so the getters
 * return null until something is added.
 */
package com.alibaba.csp.pts.plugin.common.jdbc;

import com.alibaba.csp.pts.plugin.common.jdbc.filter.JdbcParameter;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存解析过的SQL和参数，避免重复解析
 * <p>
 * Statement/PreparedStatement 非线程安全，不需要保证线程安全
 */
public class StatementAttachedField {
    /**
     * PreparedStatement需要保证只解析一次SQL，Statement中可能多次调用execute方法
     */
    private String sqlStatement;

    /**
     * PreparedStatement时使用
     */
    private List<JdbcParameter> parameters;

    /**
     * Statement 和 PreparedStatement 都可能有多条SQL
     */
    private List<List<JdbcParameter>> batchParameters;
    private List<String> batchSqlStatements;

    /**
     * With overwrite false, only the first non-empty SQL is kept: setting "a" then "b" leaves "a".
     * With overwrite true the new value always replaces it.
     */
    public void setSqlStatement(String sqlStatement, boolean overwrite) {
        if (overwrite || StringUtils.isEmpty(this.sqlStatement)) {
            this.sqlStatement = sqlStatement;
        }
    }

    public String getSqlStatement() {
        return sqlStatement;
    }

    public void addBatchSqlStatement(String sqlStatement) {
        if (sqlStatement == null || sqlStatement.isEmpty()) {
            return;
        }
        if (batchSqlStatements == null) {
            batchSqlStatements = new ArrayList<String>(10);
        }
        batchSqlStatements.add(sqlStatement);
    }

    /**
     * Replaces only the last batch entry; does nothing when no batch SQL has been added yet.
     */
    public void setLastBatchSqlStatement(String sqlStatement) {
        if (batchSqlStatements == null || batchSqlStatements.isEmpty()) {
            return;
        }
        batchSqlStatements.set(batchSqlStatements.size() - 1, sqlStatement);
    }

    public void clearBatchSqlStatement() {
        if (batchSqlStatements != null) {
            batchSqlStatements.clear();
        }
    }

    public List<String> getBatchSqlStatements() {
        return batchSqlStatements;
    }

    public List<JdbcParameter> getParameters() {
        return parameters;
    }

    public void clearParameters() {
        if (parameters != null) {
            parameters.clear();
        }
    }

    /**
     * A parameter set again at the same position replaces the earlier value, so a reused
     * PreparedStatement holds only the parameters of its next execution.
     */
    public void addParameter(JdbcParameter parameter) {
        if (parameters == null) {
            parameters = new ArrayList<JdbcParameter>(10);
        }
        for (int i = 0; i < parameters.size(); i++) {
            // Example: setting index 1 = x, index 2 = y, then index 1 = z leaves [z, y].
            // Parameters with index 0 or below are always appended.
            if (parameter.getIndex() > 0 && parameters.get(i).getIndex() == parameter.getIndex()) {
                parameters.set(i, parameter);
                return;
            }
        }
        parameters.add(parameter);
    }

    public List<List<JdbcParameter>> getBatchParameters() {
        return batchParameters;
    }

    public void addBatchParameter() {
        // With no parameter ever set, no empty batch row is recorded.
        if (parameters == null) {
            return;
        }

        if (batchParameters == null) {
            batchParameters = new ArrayList<List<JdbcParameter>>(5);
        }
        // A copy goes into the batch so that clearing the working list below doesn't empty the
        // stored row.
        batchParameters.add(new ArrayList<JdbcParameter>(parameters));
        parameters.clear();
    }

    public void clearBatchParameters() {
        if (batchParameters != null) {
            batchParameters.clear();
        }
    }
}
