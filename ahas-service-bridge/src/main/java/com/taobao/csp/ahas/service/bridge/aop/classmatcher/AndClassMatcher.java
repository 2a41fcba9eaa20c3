/*
 * Combines class matchers as a short-circuit conjunction: and() appends and returns this for
 * chaining, and isMatched checks them in insertion order, stopping at the first refusal.
 */
package com.taobao.csp.ahas.service.bridge.aop.classmatcher;

import com.taobao.csp.ahas.service.bridge.aop.ClassInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches when every added matcher matches; with none added it matches nothing.
 */
public class AndClassMatcher implements ClassMatcher {

    private final List<ClassMatcher> matchers = new ArrayList<ClassMatcher>();

    public AndClassMatcher and(ClassMatcher matcher) {
        matchers.add(matcher);
        return this;
    }

    @Override
    public boolean isMatched(String className, ClassInfo classInfo) {
        // Without this guard the loop would fall through to true, so an empty matcher would weave
        // every class.
        if (matchers.isEmpty()) {
            return false;
        }
        for (ClassMatcher matcher : matchers) {
            if (!matcher.isMatched(className, classInfo)) {
                return false;
            }
        }
        return true;
    }
}
