package com.alibaba.csp.pts.model.config.route.enums;

/**
 * Database kinds, as JdbcInfo.getDbType() reports them. MariaDB URLs count as MySQL.
 */
public enum DatabaseTypeEnum {

    MySQL(1),

    Oracle(2),

    SqlServer(3),

    PostgreSQL(4);

    private final int value;

    DatabaseTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
