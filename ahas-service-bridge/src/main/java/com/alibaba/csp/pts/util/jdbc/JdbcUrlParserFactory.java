package com.alibaba.csp.pts.util.jdbc;

/**
 * The parser of a JDBC URL: MySQL and MariaDB, Oracle (thin), SQL Server (Microsoft and jTDS
 * drivers), PostgreSQL.
 */
public final class JdbcUrlParserFactory {

    private static final JdbcUrlParser[] PARSERS = {new MySqlJdbcUrlParser(), new OracleJdbcUrlParser(),
        new SqlServerJdbcUrlParser(), new PostgreSqlJdbcUrlParser()};

    private JdbcUrlParserFactory() {
    }

    /**
     * The parser for the URL, or null when no parser knows it.
     */
    public static JdbcUrlParser getParser(String url) {
        if (url == null) {
            return null;
        }
        for (JdbcUrlParser parser : PARSERS) {
            if (parser.accept(url)) {
                return parser;
            }
        }
        return null;
    }
}
