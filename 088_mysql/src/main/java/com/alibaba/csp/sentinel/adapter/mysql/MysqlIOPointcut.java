/*
 * Selects the calls to intercept: the method named sqlQueryDirect on the class
 * com.mysql.jdbc.MysqlIO, both matched by exact name. Subclasses and bootstrap-loaded classes are
 * left out.
 */
package com.alibaba.csp.sentinel.adapter.mysql;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class MysqlIOPointcut implements Pointcut {

    private final ClassMatcher classMatcher;//class matcher
    private final MethodMatcher methodMatcher;//method matcher

    public MysqlIOPointcut() {
        this.classMatcher = new NameClassMatcher("com.mysql.jdbc.MysqlIO");
        this.methodMatcher = new NameMethodMatcher("sqlQueryDirect");
    }

    @Override
    public ClassMatcher getClassMatcher() {
        return this.classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return this.methodMatcher;
    }

    /**
     * Returning false means only MysqlIO itself is matched, so a subclass that overrides
     * sqlQueryDirect is not intercepted.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return false;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
