/*
 * Turns a JDBC statement into span fields: the SQL operator as the API, a shortened JDBC URL as
 * the endpoint, and the SQL text and bound parameters read from a StatementAttachedField stored on
 * the statement. Statement data is looked up on each call through PTSFieldAccessor, and a null
 * statement or a missing attached field gives null.
 */
package com.alibaba.csp.pts.plugin.tracer.hikaricp.v2x;

import com.alibaba.csp.pts.plugin.common.jdbc.StatementAttachedField;
import com.alibaba.csp.pts.plugin.common.jdbc.filter.JdbcParameter;
import com.alibaba.csp.pts.util.formater.ParameterFormatter;
import com.alibaba.csp.pts.util.sql.SqlUtil;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

public class StatementTracingAdaptor {
    public static String getRpcApi(String sqlStatement) {
        // Null or empty SQL gives an empty API name; otherwise the result is the operator, or the
        // whole SQL when SqlUtil finds none.
        if (sqlStatement == null || sqlStatement.isEmpty()) {
            return "";
        }
        String operator = SqlUtil.getOperator(sqlStatement);
        return operator != null ? operator : sqlStatement;
    }

    public static String getRpcEndpoint(Statement statement) {
        try {
            Connection connection = statement.getConnection();
            // The URL is read as a String field of the connection; any failure here, including
            // getConnection throwing, yields "<?>".
            String jdbcUrl = PTSFieldAccessor.getFieldValue(connection, String.class);
            return SqlUtil.getJdbcShortUrl(jdbcUrl);
        } catch (Exception e) {
            return "<?>";
        }
    }

    public static String getSqlStatement(Statement statement) {
        if (statement == null) {
            return null;
        }

        StatementAttachedField attachedField = PTSFieldAccessor.getFieldValue(statement, StatementAttachedField.class);
        if (attachedField == null) {
            return null;
        }

        // A single SQL text wins over batch statements.
        String sqlStatement = attachedField.getSqlStatement();
        if (StringUtils.isNotEmpty(sqlStatement)) {
            return sqlStatement;
        }

        List<String> batchSqlStatements = attachedField.getBatchSqlStatements();
        if (batchSqlStatements == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        // Batch SQL is joined with each entry ended by a semicolon unless it already ends in one
        // after trimming, e.g. ["insert a", "update b; "] gives "insert a;update b; "; an empty
        // list gives an empty string.
        for (String eachStatement : batchSqlStatements) {
            builder.append(eachStatement);
            if (!eachStatement.trim().endsWith(";")) {
                builder.append(";");
            }
        }
        return builder.toString();
    }

    public static String getRpcParam(Statement statement) {
        if (statement == null) {
            return null;
        }

        StatementAttachedField attachedField = PTSFieldAccessor.getFieldValue(statement, StatementAttachedField.class);
        if (attachedField == null) {
            return null;
        }

        // Single-execution parameters are wrapped as a one-row list so both paths share
        // formatRpcParam.
        if (attachedField.getParameters() != null && !attachedField.getParameters().isEmpty()) {
            return formatRpcParam(Arrays.asList(attachedField.getParameters()));

        } else if (attachedField.getBatchParameters() != null && !attachedField.getBatchParameters().isEmpty()) {
            return formatRpcParam(attachedField.getBatchParameters());

        } else {
            return null;
        }
    }

    private static String formatRpcParam(List<List<JdbcParameter>> rawParameters) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < rawParameters.size(); i++) {
            List<JdbcParameter> eachParameters = rawParameters.get(i);
            Object[] parameters = new Object[eachParameters.size()];
            for (int j = 0; j < eachParameters.size(); j++) {
                JdbcParameter jdbcParameter = eachParameters.get(j);
                parameters[j] = jdbcParameter.getValue();
            }
            ParameterFormatter.format(builder, parameters);

            // Stops after the first row that pushes the text past 500 characters, then cuts it to
            // 500 and adds "...": with rows of 300 characters the text reaches 602 after the
            // second row, giving 503 characters.
            if (builder.length() > 500) {
                break;
            }
            if (i < rawParameters.size() - 1) {
                builder.append("; ");
            }
        }

        if (builder.length() > 500) {
            builder.delete(500, builder.length());
            builder.append("...");
        }
        return builder.toString();
    }
}
