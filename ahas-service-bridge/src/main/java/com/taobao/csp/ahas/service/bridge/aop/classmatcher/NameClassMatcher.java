/*
 * Checks a class name against a fixed set built at construction; the ClassInfo argument is never
 * consulted, so only the name decides.
 */
package com.taobao.csp.ahas.service.bridge.aop.classmatcher;

import com.taobao.csp.ahas.service.bridge.aop.ClassInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches classes by exact name.
 */
public class NameClassMatcher implements ClassMatcher {

    private final Set<String> classNames;

    public NameClassMatcher(String className) {
        this(Collections.singletonList(className));
    }

    public NameClassMatcher(List<String> classNames) {
        // Copying into a HashSet gives constant-time lookups and collapses duplicate names.
        this.classNames = new HashSet<String>(classNames);
    }

    @Override
    public boolean isMatched(String className, ClassInfo classInfo) {
        return classNames.contains(className);
    }
}
