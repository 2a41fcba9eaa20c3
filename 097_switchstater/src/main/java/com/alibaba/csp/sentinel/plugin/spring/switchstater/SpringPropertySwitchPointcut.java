/*
 * Picks which calls SpringPropertySwitchEnhancer sees: the methods postProcessBeforeInitialization
 * and setApplicationContext on Spring Boot's ConfigurationPropertiesBindingPostProcessor and its
 * subclasses.
 */
package com.alibaba.csp.sentinel.plugin.spring.switchstater;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class SpringPropertySwitchPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public SpringPropertySwitchPointcut() {
        this.classMatcher = new NameClassMatcher("org.springframework.boot.context.properties.ConfigurationPropertiesBindingPostProcessor");
        // Each name drives one branch in beforeAdvice: setApplicationContext supplies the context,
        // and postProcessBeforeInitialization supplies the bean and its name.
        this.methodMatcher = new NameMethodMatcher(Arrays.asList("postProcessBeforeInitialization", "setApplicationContext"));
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
        // Returning true extends the match to subclasses of the named post-processor.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
