/*
 * Combines class matchers as a short-circuit disjunction: or() appends and returns this for
 * chaining, and isMatched stops at the first matcher that accepts.
 */
package com.taobao.csp.ahas.service.bridge.aop.classmatcher;

import com.taobao.csp.ahas.service.bridge.aop.ClassInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches when any added matcher matches.
 */
public class OrClassMatcher implements ClassMatcher {

    private final List<ClassMatcher> matchers = new ArrayList<ClassMatcher>();

    public OrClassMatcher or(ClassMatcher matcher) {
        matchers.add(matcher);
        return this;
    }

    @Override
    public boolean isMatched(String className, ClassInfo classInfo) {
        for (ClassMatcher matcher : matchers) {
            if (matcher.isMatched(className, classInfo)) {
                return true;
            }
        }
        // Also reached when nothing was added, so an empty matcher weaves no class.
        return false;
    }
}
