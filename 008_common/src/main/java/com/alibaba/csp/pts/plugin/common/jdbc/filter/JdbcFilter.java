package com.alibaba.csp.pts.plugin.common.jdbc.filter;

import java.sql.SQLException;

/**
 * 统一的SQL处理器
 */
public interface JdbcFilter {
    /**
     * 在执行sql操作之前调用
     * @param ctx 数据库连接相关上下文
     * @param sqlStatement 待执行的sql
     * @return 处理后的sql
     * @throws SQLException
     */
    String beforeExecute(JdbcContext ctx, String sqlStatement) throws SQLException;
}
