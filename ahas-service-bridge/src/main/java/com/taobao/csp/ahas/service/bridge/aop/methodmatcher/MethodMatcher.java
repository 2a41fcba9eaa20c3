package com.taobao.csp.ahas.service.bridge.aop.methodmatcher;

import com.taobao.csp.ahas.service.bridge.aop.MethodInfo;

/**
 * Decides which methods of a matched class a plugin weaves.
 */
public interface MethodMatcher {

    /**
     * @param methodName the method name, "&lt;init&gt;" for constructors
     * @param methodInfo the method being looked at
     */
    boolean isMatched(String methodName, MethodInfo methodInfo);
}
