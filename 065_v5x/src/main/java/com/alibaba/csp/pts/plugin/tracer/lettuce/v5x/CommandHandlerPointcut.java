/*
 * Selects writeSingleCommand on io.lettuce.core.protocol.CommandHandler and its subclasses,
 * excluding bootstrap classes, as the point where the client span is opened.
 */
package com.alibaba.csp.pts.plugin.tracer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class CommandHandlerPointcut implements Pointcut {

    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;


    public CommandHandlerPointcut() {
        this.classMatcher = new NameClassMatcher("io.lettuce.core.protocol.CommandHandler");
        // An OrMethodMatcher with a single branch, so further method names can be added with
        // another or call.
        this.methodMatcher = new OrMethodMatcher()
            .or(new NameMethodMatcher("writeSingleCommand"));
    }

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Subclasses are matched as well, so a subclass that overrides writeSingleCommand is also
     * intercepted.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
