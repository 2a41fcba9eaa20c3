package com.alibaba.csp.pts.model.config.route.sql.enums;

/**
 * How load-test SQL is kept off real data.
 */
public enum SqlDataRouteMethodEnum {

    /**
     * Same database, shadow tables named by a table format (SqlTableRouteRule).
     */
    TableRoute(1),

    /**
     * Same server, shadow database (SqlDatabaseRouteRule).
     */
    DatabaseRoute(2),

    /**
     * Another server altogether (SqlInstanceRouteRule).
     */
    InstanceRoute(3);

    private final int value;

    SqlDataRouteMethodEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
