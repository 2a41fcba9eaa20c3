package com.alibaba.csp.pts.util.jdbc;

/**
 * What a JDBC URL names: database type (DatabaseTypeEnum value, -1 when unknown), host, port and
 * database, plus the user and password, which are taken out of the URL. The rest of the URL is
 * kept around the database name, so that {@link #toJdbcUrl()} gives it back with another database
 * set.
 */
public class JdbcInfo {

    /**
     * Returned for URLs no parser knows.
     */
    public static final JdbcInfo UNKNOWN = new JdbcInfo();

    private int dbType = -1;

    private String host;

    private int port;

    private String dbName;

    private String username;

    private String password;

    /**
     * URL text before the database name, e.g. "jdbc:mysql://127.0.0.1:3306/".
     */
    private String urlPrefix;

    /**
     * Put before the database name when there is one, e.g. ";databaseName=" for SQL Server.
     */
    private String dbPrefix = "";

    /**
     * URL text after the database name, e.g. "?useSSL=false".
     */
    private String urlSuffix = "";

    /**
     * The URL with the current database name and without user and password; null when no URL was
     * parsed.
     */
    public String toJdbcUrl() {
        if (urlPrefix == null) {
            return null;
        }
        return toShortUrl() + urlSuffix;
    }

    /**
     * The URL without its parameters, e.g. "jdbc:mysql://127.0.0.1:3306/test"; null when no URL was
     * parsed.
     */
    public String toShortUrl() {
        if (urlPrefix == null) {
            return null;
        }
        return dbName == null || dbName.isEmpty() ? urlPrefix : urlPrefix + dbPrefix + dbName;
    }

    void setUrl(String urlPrefix, String dbPrefix, String urlSuffix) {
        this.urlPrefix = urlPrefix;
        this.dbPrefix = dbPrefix == null ? "" : dbPrefix;
        this.urlSuffix = urlSuffix == null ? "" : urlSuffix;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "JdbcInfo{dbType=" + dbType + ", host=" + host + ", port=" + port + ", dbName=" + dbName + "}";
    }
}
