package com.alibaba.csp.pts.util.sql.parser;

import com.alibaba.csp.pts.util.jdbc.JdbcInfo;

import java.util.List;

/**
 * A statement to parse: its text, the database it runs on and the values bound to its '?'
 * placeholders, in order.
 */
public class SqlParserContext {

    private String sqlStatement;

    private JdbcInfo jdbcInfo;

    private List<Object> preparedParameters;

    public String getSqlStatement() {
        return sqlStatement;
    }

    public void setSqlStatement(String sqlStatement) {
        this.sqlStatement = sqlStatement;
    }

    public JdbcInfo getJdbcInfo() {
        return jdbcInfo;
    }

    public void setJdbcInfo(JdbcInfo jdbcInfo) {
        this.jdbcInfo = jdbcInfo;
    }

    public List<Object> getPreparedParameters() {
        return preparedParameters;
    }

    public void setPreparedParameters(List<Object> preparedParameters) {
        this.preparedParameters = preparedParameters;
    }
}
