/*
 * Builds the two strings that the Dubbo tracing handlers attach to spans: a short readable
 * rendering of call arguments, and an API name of the form interface#method. getRpcApi takes the
 * interface and method from the invoker and the invocation, with a separate path for generic
 * calls. getParameter joins argument values and cuts the text once it passes 100 characters. Both
 * are stateless static helpers, called by the consumer and provider handlers.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v26x;

import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.taobao.csp.third.org.apache.commons.lang3.ArrayUtils;

public class DubboTracingAdapter {

    /**
     * Returns "" for a null or empty array. A null element becomes "NULL", byte arrays appear only
     * as placeholders, and other objects use toString, so {"a", null, 7} gives "a, NULL, 7".
     */
    public static String getParameter(Object[] methodArgs) {
        if(methodArgs == null || methodArgs.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < methodArgs.length; i ++) {
            Object methodArg = methodArgs[i];
            if(methodArg == null) {
                builder.append("NULL");
            } else {
                if(methodArg instanceof String) {
                    builder.append(methodArg);
                } else if(methodArg instanceof String[]) {
                    formatStringArray(builder, (String[]) methodArg);
                } else if(methodArg instanceof byte[]) {
                    builder.append("byte[?]");
                } else if(methodArg instanceof byte[][]) {
                    builder.append("byte[?][?]");
                } else {
                    builder.append(methodArg.toString());
                }
            }
            // The check runs after each argument is appended, so the result can exceed 100
            // characters by one argument plus "...". No separator follows the marker.
            if(builder.length() > 100) {
                builder.append("...");
                break;
            }
            if(i < methodArgs.length - 1) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /**
     * Puts the elements inside square brackets with ", " between them, so {"x", "y"} becomes "[x,
     * y]".
     */
    private static void formatStringArray(StringBuilder builder, String[] array) {
        builder.append("[");
        if(array != null || array.length > 0) {
            for(int j = 0; j < array.length; j ++) {
                builder.append(array[j]);
                if(j < array.length - 1) {
                    builder.append(", ");
                }
            }
        }
        builder.append("]");
    }


    /**
     * For a GenericService invoker, the interface name comes from the URL and the first invocation
     * argument fills the method part. "?" is used when there are no arguments or the first one is
     * null, so a call with no arguments gives "com.foo.Bar#?".
     */
    public static String getRpcApi(Invoker invoker, RpcInvocation invocation) {
        StringBuilder builder = new StringBuilder();
        if (GenericService.class.isAssignableFrom(invoker.getInterface())) {
            builder.append(invoker.getUrl().getServiceInterface());
            builder.append("#");
            if ((!ArrayUtils.isNotEmpty(invocation.getArguments())) || null == invocation.getArguments()[0]) {
                builder.append("?");
            } else{
                builder.append(invocation.getArguments()[0]);
            }
        } else {
            builder.append(invoker.getInterface().getName());
            builder.append("#");
            builder.append(invocation.getMethodName());
        }
        return builder.toString();
    }

}
