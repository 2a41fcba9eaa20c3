/*
 * Chooses where the mock hooks in: invoke(Object, Method, Object[]) on Dubbo's
 * InvokerInvocationHandler and its subclasses, excluding bootstrap-loaded classes. These three
 * argument positions are the proxy, method and argument indexes that the mock handler reads.
 */
package com.alibaba.csp.pts.plugin.router.dubbo.v27x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class DubboConsumerPointcut implements Pointcut {

    /**
     * The handler class is given as a name string, so this class holds no compile-time reference
     * to it.
     */
    private final ClassMatcher classMatcher = new NameClassMatcher(
            "org.apache.dubbo.rpc.proxy.InvokerInvocationHandler");

    /**
     * Both the name and the full three-type parameter list must match, so other invoke overloads
     * are not intercepted.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher("invoke"))
            .and(new ParameterMethodMatcher(new String[] {
                    "java.lang.Object",
                    "java.lang.reflect.Method",
                    "java.lang.Object[]"
            }, 0));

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
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
