package com.taobao.csp.ahas.service.bridge.aop.methodmatcher;

import com.taobao.csp.ahas.service.bridge.aop.MethodInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches when none of the added matchers matches, e.g. every method except an excluded list.
 */
public class NotMethodMatcher implements MethodMatcher {

    private final List<MethodMatcher> matchers = new ArrayList<MethodMatcher>();

    public NotMethodMatcher not(MethodMatcher matcher) {
        matchers.add(matcher);
        return this;
    }

    @Override
    public boolean isMatched(String methodName, MethodInfo methodInfo) {
        for (MethodMatcher matcher : matchers) {
            if (matcher.isMatched(methodName, methodInfo)) {
                return false;
            }
        }
        return true;
    }
}
