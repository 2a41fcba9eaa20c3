/*
 * Intercepts MyBatis Executor update and both query forms, naming each Sentinel resource after the
 * mapped statement id from the first argument, so one rule covers every call to a given mapper
 * method whatever its parameters.
 */
package com.alibaba.csp.sentinel.adapter.mybatis;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * Sentinel MyBatis interceptor. Names the resource after the mapper statement id, e.g. {@code com.foo.UserMapper.selectById}.
 */
@Intercepts({
    // update also serves inserts and deletes, since MyBatis routes them through Executor.update.
    @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
    @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
    @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class})
})
public class SentinelMyBatisMapperInterceptor extends AbstractSentinelMyBatisInterceptor {

    @Override
    String getResourceName(Invocation invocation) {
        // Every signature above lists MappedStatement first, so this cast holds.
        return ((MappedStatement) invocation.getArgs()[0]).getId();
    }
}
