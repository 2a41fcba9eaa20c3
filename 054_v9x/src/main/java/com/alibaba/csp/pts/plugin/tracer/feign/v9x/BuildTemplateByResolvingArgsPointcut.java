/*
 * Selects the resolve method of feign's ReflectiveFeign$BuildTemplateByResolvingArgs class for
 * interception. The method is chosen by name alone, so every overload named resolve is matched.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class BuildTemplateByResolvingArgsPointcut implements Pointcut {
    /**
     * A nested class is matched by its binary name, with $ separating it from the outer class.
     */
    private final ClassMatcher classMatcher =
        new NameClassMatcher("feign.ReflectiveFeign$BuildTemplateByResolvingArgs");
    private final MethodMatcher methodMatcher = new NameMethodMatcher("resolve");

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Subclasses are also matched, so feign variants that extend this builder are intercepted too.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
