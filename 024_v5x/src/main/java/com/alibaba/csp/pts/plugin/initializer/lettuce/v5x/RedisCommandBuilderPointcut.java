/*
 * Picks the methods that the enhancer attaches to: the createCommand methods of Lettuce's
 * BaseRedisCommandBuilder and of its subclasses. Classes loaded by the bootstrap loader are left
 * out. Each instance builds both matchers once, as final fields.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class RedisCommandBuilderPointcut implements Pointcut {
    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    private final ClassMatcher classMatcher = new NameClassMatcher(
        "io.lettuce.core.protocol.BaseRedisCommandBuilder");

    /**
     * Both conditions must hold. The method must be named createCommand, and its parameters must
     * be CommandType, CommandOutput and CommandArgs in that order. The handler relies on these
     * positions when it calls getMethodArg(0) and getMethodArg(2).
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
        .and(new NameMethodMatcher("createCommand"))

        .and(new ParameterMethodMatcher(new String[] {"io.lettuce.core.protocol.CommandType",
                                                      "io.lettuce.core.output.CommandOutput",
                                                      "io.lettuce.core.protocol.CommandArgs"}, 0));

    /**
     * Without this, classes that extend BaseRedisCommandBuilder but do not carry its exact name
     * would not match.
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
