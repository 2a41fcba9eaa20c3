/*
 * Selects the resolve method of feign.ReflectiveFeign$BuildTemplateByResolvingArgs, matched by
 * name, as the join point. Subclasses are matched too, and classes from the bootstrap loader are
 * excluded. Every method named resolve on those classes matches, whatever its parameters.
 */
package com.alibaba.csp.pts.plugin.tracer.feign.v9x.zhiji;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class BuildTemplateByResolvingArgsPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("feign.ReflectiveFeign$BuildTemplateByResolvingArgs");
    private final MethodMatcher methodMatcher = new NameMethodMatcher("resolve");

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
