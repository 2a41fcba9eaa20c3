/*
 * Describes which calls the weaving framework intercepts on the Hikari connection proxy. It picks
 * the class by its exact name and the methods by name plus a parameter rule, and hands the
 * matchers and flags out through its getters.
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

public class ProxyConnectionPointcut implements Pointcut {
    /**
     * The class is matched by its fully qualified name, so a renamed or relocated proxy class
     * would not be picked up.
     */
    private final ClassMatcher classMatcher = new NameClassMatcher("com.zaxxer.hikari.pool.HikariProxyConnection");
    /**
     * A method matches only if it passes both checks: its name is prepareStatement or prepareCall,
     * and it passes the parameter matcher built from the String type and the value 2.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher(Arrays.asList("prepareStatement", "prepareCall")))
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
        // Classes that extend the named proxy are intercepted as well.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
