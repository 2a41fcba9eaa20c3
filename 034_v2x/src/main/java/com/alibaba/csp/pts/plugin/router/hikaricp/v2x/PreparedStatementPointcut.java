/*
 * Matches the no-argument execute methods of Hikari's proxy PreparedStatement and
 * CallableStatement classes and of their subclasses, leaving bootstrap classes out.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class PreparedStatementPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public PreparedStatementPointcut() {
        // Only these two proxy types are named, so other statement proxy types are not matched by
        // this pointcut.
        classMatcher = new NameClassMatcher(Arrays.asList(
                "com.zaxxer.hikari.pool.HikariProxyPreparedStatement",
                "com.zaxxer.hikari.pool.HikariProxyCallableStatement"
        ));

        AndMethodMatcher methodMatcher = new AndMethodMatcher();
        // Both conditions must hold: the name is in the list and the method takes zero parameters.
        // For example, executeQuery() and executeBatch() match, but executeQuery(String) and
        // executeUpdate(String, int), inherited from Statement, do not.
        this.methodMatcher = methodMatcher.and(new NameMethodMatcher(Arrays.asList(
                "executeQuery",
                "executeUpdate",
                "executeLargeUpdate",
                "execute",
                "executeBatch",
                "executeLargeBatch"
        ))).and(new ParameterMethodMatcher(new String[0], 0));
    }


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
