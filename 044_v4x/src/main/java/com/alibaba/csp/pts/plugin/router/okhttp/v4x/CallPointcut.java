/*
 * Selects the OkHttp methods the mock handler advises on okhttp3.Call and its subtypes. Every
 * method named execute matches, whatever its parameters, and enqueue matches only when its first
 * parameter is okhttp3.Callback. Bootstrap-loaded classes are excluded.
 */
package com.alibaba.csp.pts.plugin.router.okhttp.v4x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class CallPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public CallPointcut() {
        classMatcher = new NameClassMatcher("okhttp3.Call");
        // The two branches are OR-ed, and the enqueue branch ANDs the name with the parameter
        // check at index 0.
        methodMatcher = new OrMethodMatcher().or(new NameMethodMatcher("execute"))
                       .or(new AndMethodMatcher().and(new NameMethodMatcher("enqueue"))
                                .and(new ParameterMethodMatcher(new String[]{"okhttp3.Callback"}, 0)));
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
        // Call is an interface, so including subtypes is what reaches the concrete call classes
        // that run requests.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
