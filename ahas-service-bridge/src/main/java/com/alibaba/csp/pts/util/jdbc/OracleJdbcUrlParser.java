/*
 * Turns an Oracle thin URL into a JdbcInfo. The user and password before "@" are moved into the
 * info, and every stored prefix is rebuilt from the scheme and "@" alone, so toJdbcUrl never gives
 * them back. An address in parentheses goes to parseDescription, which finds host, port and
 * database by regex. Any other address is split at "/" or at the second colon, and indexOfAny cuts
 * trailing options off the name.
 */
package com.alibaba.csp.pts.util.jdbc;

import com.alibaba.csp.pts.model.config.route.enums.DatabaseTypeEnum;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Oracle: jdbc:oracle:thin:[user/password]@host:port:SID, @host:port/service, @//host:port/service,
 * or @(DESCRIPTION=...(HOST=h)(PORT=p)...(SERVICE_NAME=s)) with SID in place of SERVICE_NAME. The
 * SID or service name is the database name.
 */
class OracleJdbcUrlParser extends AbstractJdbcUrlParser {

    private static final int DEFAULT_PORT = 1521;

    private static final Pattern TNS_HOST = Pattern.compile("\\(\\s*HOST\\s*=\\s*([^)\\s]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern TNS_PORT = Pattern.compile("\\(\\s*PORT\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern TNS_DATABASE = Pattern.compile("\\(\\s*(?:SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)",
        Pattern.CASE_INSENSITIVE);

    OracleJdbcUrlParser() {
        super("jdbc:oracle:");
    }

    @Override
    public JdbcInfo parse(String url) {
        JdbcInfo info = new JdbcInfo();
        info.setDbType(DatabaseTypeEnum.Oracle.getValue());
        int at = url.indexOf('@');
        if (at < 0) {
            return info;
        }
        // "jdbc:oracle:thin:" and maybe "user/password" before the "@"
        int driverEnd = url.indexOf(':', "jdbc:oracle:".length());
        // E.g. "jdbc:oracle:thin:u/p@h:1521:orcl" gives scheme "jdbc:oracle:thin:" and credentials
        // "u/p". When the colon after the driver is missing or lies past the "@", all text before
        // "@" is the scheme and no credentials are read.
        String scheme = url.substring(0, driverEnd < 0 || driverEnd > at ? at : driverEnd + 1);
        String credentials = url.substring(scheme.length(), at);
        if (!credentials.isEmpty()) {
            int slash = credentials.indexOf('/');
            info.setUsername(slash >= 0 ? credentials.substring(0, slash) : credentials);
            // Without a slash the whole text is the user name, and the password stays null.
            info.setPassword(slash >= 0 ? credentials.substring(slash + 1) : null);
        }
        String address = url.substring(at + 1);
        String head = scheme + "@";
        if (address.trim().startsWith("(")) {
            return parseDescription(head, address, info);
        }
        if (address.startsWith("//")) {
            head += "//";
            address = address.substring(2);
        }
        int slash = address.indexOf('/');
        int separator = slash;
        if (slash < 0) {
            // host:port:SID
            int firstColon = address.indexOf(':');
            // E.g. "h:1521:orcl": the second colon, at 6, separates "h:1521" from the SID. With
            // one colon or none there is no database.
            separator = firstColon < 0 ? -1 : address.indexOf(':', firstColon + 1);
        }
        String hostAndPort = separator >= 0 ? address.substring(0, separator) : address;
        readHostAndPort(hostAndPort, DEFAULT_PORT, info);
        if (separator < 0) {
            // With no database, the whole address is the prefix, and "/" goes before a database
            // name set later, as in the service-name form.
            info.setUrl(head + address, "/", "");
            return info;
        }
        String database = address.substring(separator + 1);
        String suffix = "";
        // E.g. "orcl?x=1" gives database "orcl" and suffix "?x=1"; a colon ends the name too.
        int end = indexOfAny(database, ":?");
        if (end >= 0) {
            suffix = database.substring(end);
            database = database.substring(0, end);
        }
        info.setDbName(database.isEmpty() ? null : database);
        // The separator stays in the prefix, so no database prefix is needed.
        info.setUrl(head + address.substring(0, separator + 1), "", suffix);
        return info;
    }

    private static JdbcInfo parseDescription(String head, String description, JdbcInfo info) {
        Matcher host = TNS_HOST.matcher(description);
        Matcher port = TNS_PORT.matcher(description);
        info.setHost(host.find() ? host.group(1) : null);
        info.setPort(port.find() ? Integer.parseInt(port.group(1)) : DEFAULT_PORT);
        Matcher database = TNS_DATABASE.matcher(description);
        if (database.find()) {
            info.setDbName(database.group(1));
            // The prefix and suffix are cut around the matched value, so a new database name
            // replaces just that value inside the description.
            info.setUrl(head + description.substring(0, database.start(1)), "", description.substring(database.end(1)));
        } else {
            info.setUrl(head + description, "", "");
        }
        return info;
    }

    private static int indexOfAny(String text, String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
