/*
 * Selects the interception point for the connection plugin. It matches sendCommand methods on
 * redis.clients.jedis.Connection and its subclasses whose parameters are a Protocol.Command
 * followed by a byte[][]. Both handlers rely on this exact signature when they cast method
 * arguments 0 and 1.
 */
package com.alibaba.csp.pts.plugin.router.jedis.v2x.key;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class ConnectionPointcut implements Pointcut {

    private final ClassMatcher classMatcher;

    private final MethodMatcher methodMatcher;

    public ConnectionPointcut() {
        classMatcher = new NameClassMatcher("redis.clients.jedis.Connection");
        // The name and the parameter types must both match, so sendCommand overloads with other
        // parameter lists are not intercepted.
        methodMatcher = new AndMethodMatcher()
                .and(new NameMethodMatcher("sendCommand"))
                .and(new ParameterMethodMatcher(new String[] {"redis.clients.jedis.Protocol$Command", "byte[][]"}, 0));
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
        // Subclasses are included so that client classes extending Connection are intercepted as
        // well.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
