/*
 * Selects the constructors (method name <init>) of XmlConfiguration and of its subclasses, because
 * isIncludeSubClasses returns true. Because isIncludeBootstrap returns false, bootstrap-loaded
 * classes are left out. Both matchers are built once and reused.
 */
package com.alibaba.csp.pts.plugin.initializer.log4j2.v2x.config;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class XmlConfigurationPointcut implements Pointcut {

    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public XmlConfigurationPointcut() {
        // The target class is matched by its fully qualified name.
        classMatcher = new NameClassMatcher("org.apache.logging.log4j.core.config.xml.XmlConfiguration");
        methodMatcher = new NameMethodMatcher("<init>");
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
