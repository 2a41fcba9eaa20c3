/*
 * Formats Dubbo call data into short text for trace spans. Both the consumer and provider tracing
 * handlers call it. getRpcApi builds the "interface#method" label for every span, and
 * formatParameter builds the argument string, which the handlers record only for sampled spans.
 * Neither method keeps state, so calls from any thread need no ordering.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v27x;

import com.taobao.csp.third.org.apache.commons.lang3.ArrayUtils;

import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.service.GenericService;

public class DubboTracingAdapter {

    /**
     * Each argument is appended whole, and only then is the length checked against 100, so the
     * result can pass that limit. For example, with three 60-char strings the length is 62 after
     * the first and its ", ", then 122 after the second, so "..." is added and the third is never
     * read.
     */
    public static String formatParameter(Object[] methodArgs) {
        if (methodArgs == null || methodArgs.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < methodArgs.length; i++) {
            Object methodArg = methodArgs[i];
            if (methodArg == null) {
                builder.append("NULL");
            } else if (methodArg instanceof String) {
                builder.append(methodArg);
            } else if (methodArg instanceof String[]) {
                formatStringArray(builder, (String[])methodArg);
            } else if (methodArg instanceof byte[]) {
                builder.append("byte[?]");
            } else if (methodArg instanceof byte[][]) {
                builder.append("byte[?][?]");
            }else {
                builder.append(methodArg.toString());
            }
            if (builder.length() > 100) {
                builder.append("...");
                break;
            }
            if (i < methodArgs.length - 1) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /**
     * Each item is followed by ", " inside the brackets, so {"a","b"} renders as "[a, b, ]".
     */
    private static void formatStringArray(StringBuilder builder, String[] methodArg) {
        builder.append("[");
        if (methodArg != null || methodArg.length > 0) {
            for (String item : methodArg) {
                builder.append(item).append(", ");
            }
        }
        builder.append("]");
    }

    /**
     * For a generic call the API is the URL's service interface plus the first argument, which for
     * GenericService carries the method name, or "?" when it is absent. Otherwise it is the
     * interface class name plus the method, e.g. "com.foo.DemoService#sayHello".
     */
    public static String getRpcApi(Invoker invoker, Invocation invocation) {
        StringBuilder builder = new StringBuilder();
        if(GenericService.class.isAssignableFrom(invoker.getInterface())){
            builder.append(invoker.getUrl().getServiceInterface());
            builder.append("#");
            if(ArrayUtils.isNotEmpty(invocation.getArguments()) && invocation.getArguments()[0] != null){
                builder.append(invocation.getArguments()[0]);
            }else {
                builder.append("?");
            }
        }else {
            builder.append(invoker.getInterface().getName());
            builder.append("#");
            builder.append(invocation.getMethodName());
        }
        return builder.toString();
    }
}
