/*
 * Combines method matchers as a short-circuit disjunction: or() appends and returns this for
 * chaining, and isMatched stops at the first matcher that accepts.
 */
package com.taobao.csp.ahas.service.bridge.aop.methodmatcher;

import com.taobao.csp.ahas.service.bridge.aop.MethodInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches when any added matcher matches.
 */
public class OrMethodMatcher implements MethodMatcher {

    private final List<MethodMatcher> matchers = new ArrayList<MethodMatcher>();

    public OrMethodMatcher or(MethodMatcher matcher) {
        matchers.add(matcher);
        return this;
    }

    @Override
    public boolean isMatched(String methodName, MethodInfo methodInfo) {
        for (MethodMatcher matcher : matchers) {
            if (matcher.isMatched(methodName, methodInfo)) {
                return true;
            }
        }
        // Also reached when nothing was added, so an empty matcher weaves no method.
        return false;
    }
}
