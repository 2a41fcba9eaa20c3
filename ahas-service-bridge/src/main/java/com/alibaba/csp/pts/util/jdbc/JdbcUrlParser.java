package com.alibaba.csp.pts.util.jdbc;

/**
 * Reads the JDBC URLs of one kind of database.
 */
public interface JdbcUrlParser {

    /**
     * True when the URL is of this parser's kind.
     */
    boolean accept(String url);

    JdbcInfo parse(String url);
}
