/*
 * Selects which calls get traced: the listed execute methods on HikariCP's proxy statement classes
 * and their subclasses, leaving out classes from the bootstrap loader.
 */
package com.alibaba.csp.pts.plugin.tracer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class StatementPointcut implements Pointcut {

    /**
     * The three proxies cover plain, prepared and callable statements.
     */
    private final ClassMatcher classMatcher = new NameClassMatcher(Arrays.asList(
            "com.zaxxer.hikari.pool.HikariProxyStatement",
            "com.zaxxer.hikari.pool.HikariProxyPreparedStatement",
            "com.zaxxer.hikari.pool.HikariProxyCallableStatement"));

    /**
     * Entries are bare method names with no parameter types, which is why the handler has to cope
     * both with calls that pass SQL as the first argument and with calls that pass none.
     */
    private final MethodMatcher methodMatcher = new NameMethodMatcher(Arrays.asList(
            "executeQuery",
            "executeUpdate",
            "executeLargeUpdate",
            "execute",
            "executeBatch",
            "executeLargeBatch"));

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
