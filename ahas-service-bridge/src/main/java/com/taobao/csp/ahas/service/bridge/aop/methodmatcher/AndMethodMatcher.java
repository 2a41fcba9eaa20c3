/*
 * Combines method matchers as a short-circuit conjunction: and() appends and returns this for
 * chaining, and isMatched checks them in insertion order, stopping at the first refusal.
 */
package com.taobao.csp.ahas.service.bridge.aop.methodmatcher;

import com.taobao.csp.ahas.service.bridge.aop.MethodInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches when every added matcher matches; with none added it matches nothing.
 */
public class AndMethodMatcher implements MethodMatcher {

    private final List<MethodMatcher> matchers = new ArrayList<MethodMatcher>();

    public AndMethodMatcher and(MethodMatcher matcher) {
        matchers.add(matcher);
        return this;
    }

    @Override
    public boolean isMatched(String methodName, MethodInfo methodInfo) {
        // Without this guard the loop would fall through to true, so an empty matcher would weave
        // every method.
        if (matchers.isEmpty()) {
            return false;
        }
        for (MethodMatcher matcher : matchers) {
            if (!matcher.isMatched(methodName, methodInfo)) {
                return false;
            }
        }
        return true;
    }
}
