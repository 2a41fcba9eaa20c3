/*
 * A settings bean for sending load-test SQL to another database server. The constructor fills in
 * the inherited route method, and the JDBC URL, username and password are set and read through
 * plain accessors without any checks.
 */
package com.alibaba.csp.pts.model.config.route.sql.route;

import com.alibaba.csp.pts.model.config.route.BaseDataRouteRule;
import com.alibaba.csp.pts.model.config.route.sql.enums.SqlDataRouteMethodEnum;

/**
 * Load-test SQL goes to another database server.
 */
public class SqlInstanceRouteRule extends BaseDataRouteRule {

    private String jdbcUrl;

    private String username;

    private String password;

    public SqlInstanceRouteRule() {
        // Every instance reports InstanceRoute's value, 3, from construction on, so no caller has
        // to set it.
        setRouteMethod(SqlDataRouteMethodEnum.InstanceRoute.getValue());
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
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
