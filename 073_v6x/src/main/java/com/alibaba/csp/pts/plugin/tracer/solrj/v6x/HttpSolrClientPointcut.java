/*
 * Selects where the tracing handler is woven in: methods named request on HttpSolrClient and its
 * subclasses whose parameters are SolrRequest, ResponseParser and String, in that order.
 */
package com.alibaba.csp.pts.plugin.tracer.solrj.v6x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class HttpSolrClientPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("org.apache.solr.client.solrj.impl.HttpSolrClient");

    /**
     * A method matches only when both matchers pass; the three parameter types are listed in
     * declaration order, which is why the handler can read the collection from argument 2.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher().and(new NameMethodMatcher("request"))
            .and(new ParameterMethodMatcher(new String[]{
                    "org.apache.solr.client.solrj.SolrRequest",
                    "org.apache.solr.client.solrj.ResponseParser",
                    "java.lang.String"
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
        // Subclasses are matched too, so client classes that extend HttpSolrClient are traced,
        // while classes from the bootstrap loader are skipped.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
