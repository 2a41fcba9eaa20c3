/*
 * Selects HttpClient.executeMethod(HostConfiguration, HttpMethod, HttpState) for interception. The
 * class match is by exact name, and subclasses of HttpClient are included. Classes from the
 * bootstrap loader are excluded. The mock handler depends on this exact parameter order when it
 * reads argument 1 and clears arguments 0 and 2.
 */
package com.alibaba.csp.pts.plugin.router.httpclient.v3x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class HttpMethodDirectorPointcut implements Pointcut {

    /**
     * 基于包名的类匹配器，匹配HttpClient类
     */
    private final ClassMatcher classMatcher = new NameClassMatcher("org.apache.commons.httpclient.HttpClient");

    /**
     * executeMethod（HostConfiguration hostconfiguration, HttpMethod httpmethod, HttpState httpstate）, 参数2是org.apache.commons.httpclient.HttpMethod
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher().and(new NameMethodMatcher("executeMethod"))
            .and(new ParameterMethodMatcher(new String[]{"org.apache.commons.httpclient.HostConfiguration", "org.apache.commons.httpclient.HttpMethod",
                    "org.apache.commons.httpclient.HttpState"}, 0));

    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Without this, HttpClient subclasses used by applications would run their executeMethod
     * unmocked.
     */
    public boolean isIncludeSubClasses() {
        return true;
    }

    public boolean isIncludeBootstrap() {
        return false;
    }
}
