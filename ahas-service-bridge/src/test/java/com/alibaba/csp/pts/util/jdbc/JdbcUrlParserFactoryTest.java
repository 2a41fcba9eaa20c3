/*
 * Checks that JdbcUrlParserFactory picks a parser from the JDBC URL prefix and that each parser
 * fills in a JdbcInfo. The JdbcInfo carries database type, host, port, database name and
 * credentials. After setDbName, toJdbcUrl rebuilds a URL that points at the new database and
 * leaves out user and password. MySQL, MariaDB, Oracle, SQL Server, jTDS and PostgreSQL forms are
 * covered, along with a URL prefix that has no parser.
 */
package com.alibaba.csp.pts.util.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.csp.pts.model.config.route.enums.DatabaseTypeEnum;

import org.junit.jupiter.api.Test;

class JdbcUrlParserFactoryTest {

    /**
     * getParser returns null for an unknown prefix, so this helper is only used with URLs that
     * have a parser.
     */
    private static JdbcInfo parse(String url) {
        return JdbcUrlParserFactory.getParser(url).parse(url);
    }

    private static void assertInfo(JdbcInfo info, DatabaseTypeEnum type, String host, int port, String db) {
        // The database type is stored as the enum's value, not as the enum itself.
        assertEquals(type.getValue(), info.getDbType());
        assertEquals(host, info.getHost());
        assertEquals(port, info.getPort());
        assertEquals(db, info.getDbName());
    }

    @Test
    void mysqlUrlGivesBackAnotherDatabaseWithItsParameters() {
        JdbcInfo info = parse("jdbc:mysql://127.0.0.1:3306/shop?useSSL=false&user=root&password=secret");
        assertInfo(info, DatabaseTypeEnum.MySQL, "127.0.0.1", 3306, "shop");
        assertEquals("root", info.getUsername());
        assertEquals("secret", info.getPassword());
        info.setDbName("pt_shop");
        // The rebuilt URL keeps useSSL but drops user and password, and it carries the new
        // database name.
        assertEquals("jdbc:mysql://127.0.0.1:3306/pt_shop?useSSL=false", info.toJdbcUrl());
    }

    @Test
    void mariadbCountsAsMysqlAndTakesTheFirstHost() {
        JdbcInfo info = parse("jdbc:mariadb:failover://db1,db2:3307/test");
        // Only the first failover host is read, and because db1 has no port of its own the MySQL
        // default 3306 is expected, not the 3307 of db2.
        assertInfo(info, DatabaseTypeEnum.MySQL, "db1", 3306, "test");
        // With the database name unchanged, the URL is expected back exactly as it was given.
        assertEquals("jdbc:mariadb:failover://db1,db2:3307/test", info.toJdbcUrl());
    }

    @Test
    void oracleSidServiceAndDescriptionForms() {
        JdbcInfo sid = parse("jdbc:oracle:thin:scott/tiger@10.0.0.8:1521:ORCL");
        assertInfo(sid, DatabaseTypeEnum.Oracle, "10.0.0.8", 1521, "ORCL");
        assertEquals("scott", sid.getUsername());
        sid.setDbName("PT");
        // In the SID form, the scott/tiger credentials before the @ are dropped from the rebuilt
        // URL.
        assertEquals("jdbc:oracle:thin:@10.0.0.8:1521:PT", sid.toJdbcUrl());

        // With no port in the //host/service form, the Oracle default 1521 is expected.
        assertInfo(parse("jdbc:oracle:thin:@//db.local/orclpdb"), DatabaseTypeEnum.Oracle, "db.local", 1521, "orclpdb");

        JdbcInfo tns = parse("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=ora)(PORT=1522))"
            + "(CONNECT_DATA=(SERVICE_NAME=sales)))");
        assertInfo(tns, DatabaseTypeEnum.Oracle, "ora", 1522, "sales");
        tns.setDbName("pt_sales");
        // Only SERVICE_NAME inside the description is replaced; the rest of the descriptor is kept
        // as written.
        assertEquals("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=ora)(PORT=1522))"
            + "(CONNECT_DATA=(SERVICE_NAME=pt_sales)))", tns.toJdbcUrl());
    }

    @Test
    void sqlServerReadsDatabaseFromProperties() {
        // The instance name after the backslash is not part of the host, and the database comes
        // from the databaseName property, not from the path.
        JdbcInfo info = parse("jdbc:sqlserver://mssql\\inst:1434;user=sa;databaseName=erp;encrypt=false;password=p");
        assertInfo(info, DatabaseTypeEnum.SqlServer, "mssql", 1434, "erp");
        assertEquals("sa", info.getUsername());
        info.setDbName("pt_erp");
        // user and password are removed, while the other properties keep their order.
        assertEquals("jdbc:sqlserver://mssql\\inst:1434;databaseName=pt_erp;encrypt=false", info.toJdbcUrl());

        // jTDS counts as SQL Server; it takes the database from the path and the default port
        // 1433.
        assertInfo(parse("jdbc:jtds:sqlserver://mssql/erp;tds=8.0"), DatabaseTypeEnum.SqlServer, "mssql", 1433, "erp");
    }

    @Test
    void postgresqlWithAndWithoutHost() {
        assertInfo(parse("jdbc:postgresql://pg/test?sslmode=disable"), DatabaseTypeEnum.PostgreSQL, "pg", 5432, "test");
        // With no host part, localhost and the default port 5432 are expected.
        assertInfo(parse("jdbc:postgresql:test"), DatabaseTypeEnum.PostgreSQL, "localhost", 5432, "test");
    }

    @Test
    void unknownUrlHasNoParser() {
        assertNull(JdbcUrlParserFactory.getParser("jdbc:h2:mem:test"));
        assertNull(JdbcUrlParserFactory.getParser(null));
    }
}
