/*
 * Selects prepareStatement and prepareCall on HikariProxyConnection and its subclasses, leaving
 * bootstrap classes out, so the SQL-recording handler runs for each statement a pooled connection
 * prepares. The method matcher requires both the name and a java.lang.String parameter match. Both
 * matchers are built once per instance.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class ProxyConnectionPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("com.zaxxer.hikari.pool.HikariProxyConnection");
    /**
     * The handler casts argument 0 to String, so only overloads that take the SQL first belong
     * here. Every JDBC prepareStatement and prepareCall overload takes the SQL first.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher(Arrays.asList(
                    "prepareStatement",
                    "prepareCall")))
            .and(new ParameterMethodMatcher(new String[]{"java.lang.String"}, 2));

    @Override
    public ClassMatcher getClassMatcher() {
        return this.classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return this.methodMatcher;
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
