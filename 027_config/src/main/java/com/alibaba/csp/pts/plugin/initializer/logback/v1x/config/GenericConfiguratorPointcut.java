/*
 * Selects the calls the plugin intercepts: doConfigure on logback's GenericConfigurator whose
 * first parameter is a java.util.List, the argument the adapter reads as the parsed SAX events.
 */
package com.alibaba.csp.pts.plugin.initializer.logback.v1x.config;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class GenericConfiguratorPointcut implements Pointcut {

    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public GenericConfiguratorPointcut() {
        classMatcher = new NameClassMatcher("ch.qos.logback.core.joran.GenericConfigurator");
        // Both conditions must hold, and index 0 ties the List type to the first parameter.
        methodMatcher = new AndMethodMatcher()
                .and(new NameMethodMatcher("doConfigure"))
                .and(new ParameterMethodMatcher(new String[]{"java.util.List"}, 0));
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
        // Subclasses must be included because the handler only acts when the target is
        // JoranConfigurator or Spring Boot's configurator, never GenericConfigurator itself;
        // bootstrap classes are left out.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
