package com.alibaba.csp.pts.model.config.route.sql.enums;

/**
 * JDBC data source kinds; the values are those of DatabaseTypeEnum, so they compare with JdbcInfo.getDbType().
 */
public enum SqlDataSourceTypeEnum {

    MySqlJdbc(1),

    OracleJdbc(2),

    SqlServerJdbc(3);

    private final int value;

    SqlDataSourceTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
