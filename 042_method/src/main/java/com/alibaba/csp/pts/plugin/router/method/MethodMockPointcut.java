/*
 * Builds the set of classes and methods to intercept once, at construction, from the configured
 * method mock rules. Class names and method names are trimmed and de-duplicated separately, and
 * each becomes a name matcher joined into one OR matcher. Any listed method on any listed class
 * can therefore be picked, even pairings that no single rule names; the handler narrows these
 * later. With no rules, the constructor returns early and both matchers keep no alternatives.
 */
package com.alibaba.csp.pts.plugin.router.method;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.config.manager.holder.MethodConfigHolder;
import com.alibaba.csp.pts.model.config.mock.rule.MethodInvokeMockRule;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.OrClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MethodMockPointcut implements Pointcut {

    private final OrClassMatcher classMatcher = new OrClassMatcher();
    private final OrMethodMatcher methodMatcher = new OrMethodMatcher();

    public MethodMockPointcut() {
        MethodConfigHolder configHolder = MockConfigManager.getMethodConfigHolder();
        List<MethodInvokeMockRule> rules = configHolder.getMockRules();

        if (rules == null || rules.isEmpty()) {
            return;
        }

        // Sets drop duplicates: rules A#run and A#stop add class A once and methods run and stop.
        Set<String> classNameSet = new HashSet<String>();
        Set<String> methodNameSet = new HashSet<String>();
        for (MethodInvokeMockRule rule : rules) {
            String className = rule.getClassName().trim();
            classNameSet.add(className);

            String methodName = rule.getMethodName().trim();
            methodNameSet.add(methodName);
        }

        for (String className : classNameSet) {
            classMatcher.or(new NameClassMatcher(className));
        }

        for (String methodName : methodNameSet) {
            methodMatcher.or(new NameMethodMatcher(methodName));
        }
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
        // Subclasses of listed classes are enhanced too, in line with the handler's subclass check
        // for instance calls.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Classes loaded by the bootstrap loader are excluded from interception.
        return false;
    }

}
