/*
 * Picks which HikariCP proxy statement methods get intercepted. The class matcher names the proxy
 * statement type. The method matcher accepts either a listed execution or batch-adding method that
 * passes the java.lang.String parameter check, or any of the batch clear and execute methods. The
 * AOP framework reads these four getters to decide where to weave.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class StatementPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("com.zaxxer.hikari.pool.HikariProxyStatement");

    /**
     * Both conditions in the first branch must hold, so executeQuery failing the parameter check
     * is not matched; the second branch matches by name alone.
     */
    private final MethodMatcher methodMatcher =
            new OrMethodMatcher()
                    .or(new AndMethodMatcher()
                    .and(new NameMethodMatcher(Arrays.asList("executeQuery", "executeUpdate", "executeLargeUpdate", "execute", "addBatch")))
                    .and(new ParameterMethodMatcher(new String[] {"java.lang.String"}, 2)))
                    .or(new NameMethodMatcher(Arrays.asList("clearBatch", "executeBatch", "executeLargeBatch")));

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Returning true also applies the class matcher to subclasses of the named proxy class.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    /**
     * False keeps bootstrap-loaded classes out of matching.
     */
    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
