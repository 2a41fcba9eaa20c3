/*
 * Holds a class loader, a class name and a method name with its descriptor, and resolves them into
 * a Behavior only when the LazyGet base asks for the value. It loads the class, falling back to
 * this module's own loader when the loader is null, and then looks the member up through
 * BehaviorCacheGet.
 */
package com.taobao.csp.ahas.module.extend;

import pts.shade.com.alibaba.jvm.sandbox.api.listener.ext.Behavior;
import pts.shade.com.alibaba.jvm.sandbox.api.util.LazyGet;

/**
 * Behavior 懒加载
 */
public class BehaviorLazyGet extends LazyGet<Behavior> {

    private ClassLoader classLoader;
    private String className;
    private String methodName;
    private String methodDescriptor;

    public BehaviorLazyGet(ClassLoader classLoader, String className, String methodName, String methodDescriptor) {
        this.classLoader = classLoader;
        this.className = className;
        this.methodName = methodName;
        this.methodDescriptor = methodDescriptor;
    }

    /**
     * Class-loading and member-lookup failures reach the LazyGet caller unchanged, as
     * ClassNotFoundException or NoSuchMethodException.
     */
    @Override
    protected Behavior initialValue() throws Throwable {
        try {
            return toBehavior(toClass(classLoader, className), methodName, methodDescriptor);
        }catch (Exception e) {
            throw e;
        }
    }


    private Behavior toBehavior(final Class<?> clazz,
                                final String javaMethodName,
                                final String javaMethodDesc) throws NoSuchMethodException {
        final BehaviorCacheKey cacheKey = new BehaviorCacheKey(clazz, javaMethodName, javaMethodDesc);
        final Behavior behavior = BehaviorCacheGet.getInstance().getFromCache(cacheKey);
        if (null == behavior) {
            // The message has the form className.methodName(descriptor), naming the member that
            // had no match.
            throw new NoSuchMethodException(String.format("%s.%s(%s)", clazz.getName(), javaMethodName, javaMethodDesc));
        }
        return behavior;
    }


    private Class<?> toClass(final ClassLoader loader,
                             final String javaClassName)
            throws ClassNotFoundException {
        // ClassLoader.loadClass loads the class without running its static initializers.
        return toClassLoader(loader).loadClass(javaClassName);
    }


    /**
     * A null loader, which stands for the bootstrap loader, is swapped for the loader of
     * AdviceAdapterListener so that loadClass has an object to call.
     */
    private ClassLoader toClassLoader(final ClassLoader loader) {
        return null == loader
                ? AdviceAdapterListener.class.getClassLoader()
                : loader;
    }
}
