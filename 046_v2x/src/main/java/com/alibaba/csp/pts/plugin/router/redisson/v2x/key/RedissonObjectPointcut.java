/*
 * Selects for interception the prefixName and suffixName methods of RedissonObject and its
 * subclasses. Each is matched by name together with a parameter list of two Strings. Bootstrap
 * classes are excluded.
 */
package com.alibaba.csp.pts.plugin.router.redisson.v2x.key;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class RedissonObjectPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("org.redisson.RedissonObject");
    /**
     * A method is accepted if either branch matches. Both branches require the (String, String)
     * signature, which the route handler relies on when it casts argument 0 or 1 to String.
     */
    private final MethodMatcher methodMatcher = new OrMethodMatcher()
            .or(new AndMethodMatcher()
                    .and(new NameMethodMatcher("prefixName"))
                    .and(new ParameterMethodMatcher(new String[]{"java.lang.String", "java.lang.String"}, 0)))
            .or(new AndMethodMatcher()
                    .and(new NameMethodMatcher("suffixName"))
                    .and(new ParameterMethodMatcher(new String[]{"java.lang.String", "java.lang.String"}, 0)));

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    @Override
    public boolean isIncludeSubClasses() {
        // With subclasses included, the naming methods are matched in classes that extend
        // RedissonObject as well.
        return true;
    }

}
