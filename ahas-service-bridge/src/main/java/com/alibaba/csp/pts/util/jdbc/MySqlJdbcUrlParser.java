package com.alibaba.csp.pts.util.jdbc;

import com.alibaba.csp.pts.model.config.route.enums.DatabaseTypeEnum;

/**
 * MySQL and MariaDB: jdbc:mysql://host:3306/db?params, jdbc:mariadb://..., also with a
 * subprotocol such as jdbc:mysql:loadbalance://h1,h2/db. Both count as MySQL.
 */
class MySqlJdbcUrlParser extends AbstractJdbcUrlParser {

    MySqlJdbcUrlParser() {
        super("jdbc:mysql:", "jdbc:mariadb:");
    }

    @Override
    public JdbcInfo parse(String url) {
        int slash = url.indexOf("//");
        if (slash < 0) {
            JdbcInfo info = new JdbcInfo();
            info.setDbType(DatabaseTypeEnum.MySQL.getValue());
            return info;
        }
        return parseSlashUrl(url, slash, DatabaseTypeEnum.MySQL.getValue(), 3306);
    }
}
