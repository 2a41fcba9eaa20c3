/*
 * Contract each parser meets: name its command, read the database and collection from intercepted
 * call arguments, and rewrite the database.
 */
package com.alibaba.csp.pts.plugin.router.mongodb.v3x.parser;

/**
 * Command 处理接口
 */
public interface CommandParser {

    String getCommand();

    /**
     * 获取数据库名称
     */
    String getDatabase(Object[] methodArgs);

    /**
     * 获取数据库表名称
     */
    String getCollection(Object[] methodArgs);

    /**
     * 设置新的数据库名称
     */
    void updateDatabase(Object[] methodArgs, String newDatabase);

}
