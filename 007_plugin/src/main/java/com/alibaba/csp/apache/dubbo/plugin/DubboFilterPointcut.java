/*
 * Selects where the enhancer runs: methods named loadDirectory on the class named exactly
 * org.apache.dubbo.common.extension.ExtensionLoader.
 */
package com.alibaba.csp.apache.dubbo.plugin;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class DubboFilterPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("org.apache.dubbo.common.extension.ExtensionLoader");
    /**
     * Only the method name is checked, since the And chain holds a single name matcher.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher().and(new NameMethodMatcher("loadDirectory"));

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
        // Returning false keeps matching to the named class itself rather than classes extending
        // it.
        return false;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Returning false leaves bootstrap-loaded classes out of matching.
        return false;
    }
}
