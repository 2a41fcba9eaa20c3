/*
 * Parses SQL Server URLs of the Microsoft and jTDS drivers. The text after "//" splits at the
 * first ";" into the server and the properties. jTDS takes the database from a "/" path on the
 * server; the Microsoft form takes it from a databaseName or database property. That property is
 * kept out of the suffix, and the database prefix matches the form, so toJdbcUrl writes the
 * database back in one place.
 */
package com.alibaba.csp.pts.util.jdbc;

import com.alibaba.csp.pts.model.config.route.enums.DatabaseTypeEnum;

import java.util.Locale;

/**
 * SQL Server: jdbc:sqlserver://host[\instance][:port][;property=value...] with the database in the
 * databaseName (or database) property, and jTDS: jdbc:jtds:sqlserver://host[:port][/db][;property=value...].
 */
class SqlServerJdbcUrlParser extends AbstractJdbcUrlParser {

    private static final String JTDS_SCHEME = "jdbc:jtds:sqlserver:";

    private static final int DEFAULT_PORT = 1433;

    SqlServerJdbcUrlParser() {
        super("jdbc:sqlserver:", JTDS_SCHEME);
    }

    @Override
    public JdbcInfo parse(String url) {
        JdbcInfo info = new JdbcInfo();
        info.setDbType(DatabaseTypeEnum.SqlServer.getValue());
        int slash = url.indexOf("//");
        if (slash < 0) {
            return info;
        }
        String scheme = url.substring(0, slash + 2);
        String rest = url.substring(slash + 2);
        int semicolon = rest.indexOf(';');
        String server = semicolon >= 0 ? rest.substring(0, semicolon) : rest;
        String properties = semicolon >= 0 ? rest.substring(semicolon + 1) : null;
        // The URL is lower-cased so the jTDS scheme is found in any case.
        boolean jtds = url.toLowerCase(Locale.ROOT).startsWith(JTDS_SCHEME);
        String dbPrefix = ";databaseName=";
        if (jtds) {
            int pathSlash = server.indexOf('/');
            if (pathSlash >= 0) {
                info.setDbName(server.substring(pathSlash + 1));
                server = server.substring(0, pathSlash);
            }
            dbPrefix = "/";
        }
        // the instance name is part of the server, "host\instance:port"
        String hostAndPort = server;
        int backslash = server.indexOf('\\');
        if (backslash >= 0) {
            int colon = server.indexOf(':', backslash);
            // E.g. "h\inst:1433" is read as "h:1433". The instance stays in server, so the rebuilt
            // URL keeps it.
            hostAndPort = server.substring(0, backslash) + (colon >= 0 ? server.substring(colon) : "");
        }
        readHostAndPort(hostAndPort, DEFAULT_PORT, info);
        StringBuilder otherProperties = new StringBuilder();
        if (properties != null) {
            for (String property : takeCredentials(properties, ";", info).split(";")) {
                int equals = property.indexOf('=');
                String key = equals >= 0 ? property.substring(0, equals).trim() : property;
                // For jTDS these keys stay ordinary properties.
                if (!jtds && ("databaseName".equalsIgnoreCase(key) || "database".equalsIgnoreCase(key))) {
                    info.setDbName(property.substring(equals + 1));
                } else if (!property.isEmpty()) {
                    // Each kept property is written back with a leading ";", so the suffix repeats
                    // the original separators. Empty pieces, as from ";;", are dropped.
                    otherProperties.append(';').append(property);
                }
            }
        }
        // An empty name, as from "/" or "databaseName=", becomes null, so toShortUrl gives the
        // prefix alone.
        if (info.getDbName() != null && info.getDbName().isEmpty()) {
            info.setDbName(null);
        }
        info.setUrl(scheme + server, dbPrefix, otherProperties.toString());
        return info;
    }
}
