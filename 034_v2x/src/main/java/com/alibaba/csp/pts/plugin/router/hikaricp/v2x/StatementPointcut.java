/*
 * Selects the statement-proxy calls whose SQL the route handler rewrites. The Hikari statement
 * proxy class is chosen by name, and within it the execute-family methods and addBatch that also
 * pass the parameter matcher. The plugin reads these through the getters.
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

public class StatementPointcut implements Pointcut {
    /**
     * The match is on the exact class name, so the proxy must keep this name and package to be
     * intercepted.
     */
    private final ClassMatcher classMatcher = new NameClassMatcher("com.zaxxer.hikari.pool.HikariProxyStatement");
    /**
     * Both checks must pass; addBatch is listed so that queued SQL is rewritten too, just as SQL
     * that runs at once.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher(Arrays.asList("executeQuery", "executeUpdate", "executeLargeUpdate", "execute", "addBatch")))
            .and(new ParameterMethodMatcher(new String[]{"java.lang.String"}, 2));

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
        // Classes that extend the named statement proxy are intercepted as well.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
