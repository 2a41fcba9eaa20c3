package com.taobao.csp.ahas.service.bridge.aop.methodmatcher;

import com.taobao.csp.ahas.service.bridge.aop.MethodInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches methods by exact name; "&lt;init&gt;" matches the constructors. All overloads of a
 * name match.
 */
public class NameMethodMatcher implements MethodMatcher {

    private final Set<String> methodNames;

    public NameMethodMatcher(String methodName) {
        this(Collections.singletonList(methodName));
    }

    public NameMethodMatcher(List<String> methodNames) {
        this.methodNames = new HashSet<String>(methodNames);
    }

    @Override
    public boolean isMatched(String methodName, MethodInfo methodInfo) {
        return methodNames.contains(methodName);
    }
}
