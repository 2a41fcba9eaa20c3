/*
 * Holds the reflective form of an intercepted behaviour, a Method or a Constructor, each set on
 * its own; InvokeEvent.getMethod reads only the method, so a constructor-only instance gives null
 * there.
 */
package com.taobao.csp.ahas.service.bridge.aop.plugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * The intercepted behaviour: a method or a constructor.
 */
public class JavaMethod {

    private Method method;

    private Constructor<?> constructor;

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Constructor<?> getConstructor() {
        return constructor;
    }

    public void setConstructor(Constructor<?> constructor) {
        this.constructor = constructor;
    }
}
