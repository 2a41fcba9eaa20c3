/*
 * Finds the jvm-sandbox Behavior for a class, a method name and a method descriptor by scanning
 * the class's declared constructors or methods. It returns the first member whose descriptor, and
 * for methods also whose name, matches. The single shared instance is what BehaviorLazyGet uses
 * through getFromCache.
 */
package com.taobao.csp.ahas.module.extend;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import pts.shade.com.alibaba.jvm.sandbox.api.listener.ext.Behavior;
import pts.shade.com.alibaba.jvm.sandbox.api.util.BehaviorDescriptor;
import pts.shade.com.alibaba.jvm.sandbox.api.util.CacheGet;

public class BehaviorCacheGet extends CacheGet<BehaviorCacheKey, Behavior> {

    public static final BehaviorCacheGet INSTANCE = new BehaviorCacheGet();

    public static BehaviorCacheGet getInstance() {
        return INSTANCE;
    }

    @Override
    protected Behavior load(BehaviorCacheKey key) {
        // "<init>" is the JVM name for constructors, so only constructors are compared, by
        // descriptor alone.
        if ("<init>".equals(key.getJavaMethodName())) {
            for (final Constructor<?> constructor : key.getClazz().getDeclaredConstructors()) {
                // 首先进行格式的匹配
                if (!key.getJavaMethodDesc().equals(new BehaviorDescriptor(constructor).getDescriptor())) {
                    continue;
                }

                return new Behavior.ConstructorImpl(constructor);
            }
        } else {
            // getDeclaredMethods leaves out inherited methods, so a method declared only on a
            // superclass is not found here.
            for (final Method method : key.getClazz().getDeclaredMethods()) {

                // 首先进行名称的匹配,不匹配则跳过
                if (!key.getJavaMethodName().equals(method.getName())) {
                    continue;
                }

                // 再进行格式的匹配
                if (!key.getJavaMethodDesc().equals(new BehaviorDescriptor(method).getDescriptor())) {
                    continue;
                }

                return new Behavior.MethodImpl(method);
            }
        }
        // Null means no declared member matched, and BehaviorLazyGet turns that into
        // NoSuchMethodException.
        return null;
    }
}
