/*
 * A settings bean for sending load-test SQL to a shadow database on the same server. The
 * constructor fills in the inherited route method, and the database, username and password are set
 * and read through plain accessors without any checks.
 */
package com.alibaba.csp.pts.model.config.route.sql.route;

import com.alibaba.csp.pts.model.config.route.BaseDataRouteRule;
import com.alibaba.csp.pts.model.config.route.sql.enums.SqlDataRouteMethodEnum;

/**
 * Load-test SQL goes to a shadow database on the same server.
 */
public class SqlDatabaseRouteRule extends BaseDataRouteRule {

    private String database;

    private String username;

    private String password;

    public SqlDatabaseRouteRule() {
        // Every instance reports DatabaseRoute's value, 2, from construction on, so no caller has
        // to set it.
        setRouteMethod(SqlDataRouteMethodEnum.DatabaseRoute.getValue());
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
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
}
