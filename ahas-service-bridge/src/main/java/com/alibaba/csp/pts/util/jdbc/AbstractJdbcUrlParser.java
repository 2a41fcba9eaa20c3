/*
 * Shared base of JDBC URL parsers: accept matches the lower-cased URL against the prefixes given
 * at construction, and static helpers fill a JdbcInfo. parseSlashUrl drives the others for "//"
 * style URLs: it cuts off the query, splits hosts from database, takes credentials before the last
 * '@', reads the first host and port, removes user and password from the query, and stores the URL
 * pieces without credentials or database name.
 */
package com.alibaba.csp.pts.util.jdbc;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Pieces shared by the URL parsers.
 */
abstract class AbstractJdbcUrlParser implements JdbcUrlParser {

    /**
     * Must be lower case, because accept compares them against the lower-cased URL.
     */
    private final String[] prefixes;

    AbstractJdbcUrlParser(String... prefixes) {
        this.prefixes = prefixes;
    }

    @Override
    public boolean accept(String url) {
        // Locale.ROOT avoids locale-specific case mapping such as the Turkish dotless i.
        String lower = url.toLowerCase(Locale.ROOT);
        for (String prefix : prefixes) {
            if (lower.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads "host[:port][,host[:port]...]" into the first host and port; "[::1]:3306" style IPv6
     * hosts keep their brackets.
     */
    static void readHostAndPort(String hosts, int defaultPort, JdbcInfo info) {
        String first = hosts;
        // Only the first host counts, e.g. "h1:3306,h2:3307" gives host h1 and port 3306.
        int comma = first.indexOf(',');
        if (comma >= 0) {
            first = first.substring(0, comma);
        }
        // For a bracketed host the port colon is searched from the ']': "[::1]:3306" has ']' at 4
        // and ':' at 5, giving host "[::1]" and port 3306.
        int colon = first.startsWith("[") ? first.indexOf(':', Math.max(first.indexOf(']'), 0)) : first.indexOf(':');
        String host = colon >= 0 ? first.substring(0, colon) : first;
        // E.g. ":5432" gives host localhost with port 5432.
        info.setHost(host.isEmpty() ? "localhost" : host);
        info.setPort(defaultPort);
        if (colon >= 0) {
            try {
                // The default set above stays when the port is not a number, e.g. "h:abc".
                info.setPort(Integer.parseInt(first.substring(colon + 1).trim()));
            } catch (NumberFormatException e) {
                // keep the default port
            }
        }
    }

    /**
     * Takes "user" and "password" out of parameters such as "a=1&user=u&password=p" into the info,
     * and gives back the other parameters joined by the same separator ("" when none is left).
     */
    static String takeCredentials(String parameters, String separator, JdbcInfo info) {
        if (parameters == null || parameters.isEmpty()) {
            return "";
        }
        StringBuilder rest = new StringBuilder();
        // Pattern.quote makes the separator literal; empty pieces from "a=1&&b=2" are skipped.
        for (String parameter : parameters.split(Pattern.quote(separator))) {
            if (parameter.isEmpty()) {
                continue;
            }
            int equals = parameter.indexOf('=');
            // The key is trimmed but the value is not; "user" with no '=' sets a null username.
            String key = equals >= 0 ? parameter.substring(0, equals).trim() : parameter;
            String value = equals >= 0 ? parameter.substring(equals + 1) : null;
            if ("user".equalsIgnoreCase(key)) {
                info.setUsername(value);
            } else if ("password".equalsIgnoreCase(key)) {
                info.setPassword(value);
            } else {
                if (rest.length() > 0) {
                    rest.append(separator);
                }
                rest.append(parameter);
            }
        }
        // Kept parameters appear in their original order, e.g. "a=1&user=u&b=2" gives "a=1&b=2".
        return rest.toString();
    }

    /**
     * URLs of the form "scheme//[user:password@]hosts[/database][?parameters]" (MySQL, MariaDB,
     * PostgreSQL), with {@code slash} the index of the "//".
     */
    static JdbcInfo parseSlashUrl(String url, int slash, int dbType, int defaultPort) {
        JdbcInfo info = new JdbcInfo();
        info.setDbType(dbType);
        String scheme = url.substring(0, slash + 2);
        String rest = url.substring(slash + 2);
        // The query is split off first, so a '/' inside parameters is not taken as the database
        // separator.
        int question = rest.indexOf('?');
        String parameters = question >= 0 ? rest.substring(question + 1) : null;
        String path = question >= 0 ? rest.substring(0, question) : rest;
        int pathSlash = path.indexOf('/');
        String hosts = pathSlash >= 0 ? path.substring(0, pathSlash) : path;
        String database = pathSlash >= 0 ? path.substring(pathSlash + 1) : null;
        // The last '@' is used, so "u:p@ss@h:3306" gives credentials "u:p@ss", user "u" and
        // password "p@ss".
        int at = hosts.lastIndexOf('@');
        if (at >= 0) {
            String credentials = hosts.substring(0, at);
            hosts = hosts.substring(at + 1);
            int colon = credentials.indexOf(':');
            info.setUsername(colon >= 0 ? credentials.substring(0, colon) : credentials);
            info.setPassword(colon >= 0 ? credentials.substring(colon + 1) : null);
        }
        readHostAndPort(hosts, defaultPort, info);
        // A trailing "/" with nothing after it gives a null database name.
        info.setDbName(database == null || database.isEmpty() ? null : database);
        // Runs after the user-info part, so user or password in the query replace those found
        // before '@'.
        String otherParameters = takeCredentials(parameters, "&", info);
        info.setUrl(scheme + hosts + "/", "", otherParameters.isEmpty() ? "" : "?" + otherParameters);
        return info;
    }
}
