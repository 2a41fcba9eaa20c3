package com.taobao.csp.ahas.service.bridge.aop.methodmatcher;

import com.taobao.csp.ahas.service.bridge.aop.MethodInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Matches methods whose name is in a (large) set of names, e.g. every command method of a client.
 */
public class ManyNameMethodMatcher implements MethodMatcher {

    private final Set<String> methodNames;

    public ManyNameMethodMatcher(Set<String> methodNames) {
        this.methodNames = new HashSet<String>(methodNames);
    }

    @Override
    public boolean isMatched(String methodName, MethodInfo methodInfo) {
        return methodNames.contains(methodName);
    }
}
