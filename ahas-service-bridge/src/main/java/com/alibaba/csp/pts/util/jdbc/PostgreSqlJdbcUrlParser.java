/*
 * Parses PostgreSQL URLs. A "//" right after the scheme goes to the shared slash-URL parsing with
 * port 5432; any other form names a database on localhost.
 */
package com.alibaba.csp.pts.util.jdbc;

import com.alibaba.csp.pts.model.config.route.enums.DatabaseTypeEnum;

/**
 * PostgreSQL: jdbc:postgresql://host:5432/db?params, or jdbc:postgresql:db for the local server.
 */
class PostgreSqlJdbcUrlParser extends AbstractJdbcUrlParser {

    private static final String SCHEME = "jdbc:postgresql:";

    private static final int DEFAULT_PORT = 5432;

    PostgreSqlJdbcUrlParser() {
        super(SCHEME);
    }

    @Override
    public JdbcInfo parse(String url) {
        if (url.startsWith("//", SCHEME.length())) {
            return parseSlashUrl(url, SCHEME.length(), DatabaseTypeEnum.PostgreSQL.getValue(), DEFAULT_PORT);
        }
        JdbcInfo info = new JdbcInfo();
        info.setDbType(DatabaseTypeEnum.PostgreSQL.getValue());
        info.setHost("localhost");
        info.setPort(DEFAULT_PORT);
        // E.g. "jdbc:postgresql:db?user=u&ssl=true" gives database "db". takeCredentials reads the
        // "&"-separated parameters, and the text it returns is put back after "?", or dropped when
        // it is empty.
        String rest = url.substring(SCHEME.length());
        int question = rest.indexOf('?');
        String database = question >= 0 ? rest.substring(0, question) : rest;
        info.setDbName(database.isEmpty() ? null : database);
        String parameters = takeCredentials(question >= 0 ? rest.substring(question + 1) : null, "&", info);
        info.setUrl(url.substring(0, SCHEME.length()), "", parameters.isEmpty() ? "" : "?" + parameters);
        return info;
    }
}
