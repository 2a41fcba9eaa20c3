/*
 * Static helpers that turn Druid statements and connections into tracing strings: an operation
 * name, a short JDBC endpoint and formatted parameters. Null or empty input yields an empty string
 * instead of null.
 */
package com.alibaba.csp.pts.plugin.common.druid;

import com.alibaba.csp.pts.util.formater.ParameterFormatter;
import com.alibaba.csp.pts.util.sql.SqlUtil;
import com.alibaba.druid.proxy.jdbc.ConnectionProxy;
import com.alibaba.druid.proxy.jdbc.DataSourceProxy;
import com.alibaba.druid.proxy.jdbc.StatementProxy;

import java.sql.DatabaseMetaData;

public class DruidTracingAdapter {

    public static String getRpcApi(String sqlStatement) {
        if (sqlStatement == null || sqlStatement.isEmpty()) {
            return "";
        }
        // SqlUtil extracts the operation; if it returns null, the whole SQL text becomes the API
        // name.
        String operator = SqlUtil.getOperator(sqlStatement);
        if (operator == null) {
            operator = sqlStatement;
        }
        return operator;
    }

    public static String getRpcEndpoint(ConnectionProxy connection) {
        String rawJdbcUrl = null;

        try {
            // The data source's raw URL is tried first; any Throwable is swallowed, leaving null
            // so the metadata fallback runs.
            DataSourceProxy proxy = connection.getDirectDataSource();
            rawJdbcUrl = proxy.getRawJdbcUrl();
        } catch (Throwable e) {
            // do nothing
        }

        // Falls back to DatabaseMetaData.getURL when the data source gave nothing; a failure here
        // leaves the value null.
        if (rawJdbcUrl == null) {
            try {
                DatabaseMetaData meta = connection.getMetaData();
                rawJdbcUrl = meta.getURL();
            } catch (Throwable e) {
                // ignore error
            }
        }
        return SqlUtil.getJdbcShortUrl(rawJdbcUrl);
    }

    public static String getRpcParam(StatementProxy statement) {
        if (statement == null) {
            return "";
        }
        int size = statement.getParametersSize();
        // A statement with no bound parameters yields an empty string rather than a formatted
        // empty array.
        if (size <= 0) {
            return "";
        }
        Object[] params = new Object[size];
        for (int i = 0; i < size; i++) {
            params[i] = statement.getParameter(i).getValue();
        }
        return ParameterFormatter.format(params);
    }
}
