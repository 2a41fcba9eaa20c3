package com.taobao.csp.ahas.service.bridge.aop.plugin;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;

/**
 * Where a plugin is woven.
 */
public interface Pointcut {

    ClassMatcher getClassMatcher();

    MethodMatcher getMethodMatcher();

    /**
     * @return whether classes extending or implementing a matched class are woven too
     */
    boolean isIncludeSubClasses();

    /**
     * @return whether classes of the bootstrap loader (the JDK) may be woven
     */
    boolean isIncludeBootstrap();
}
