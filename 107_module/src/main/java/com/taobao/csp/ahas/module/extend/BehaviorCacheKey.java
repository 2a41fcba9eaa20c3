/*
 * A value key for a method resolved on a given Class, made of its name and descriptor, fit for use
 * in hash maps.
 */
package com.taobao.csp.ahas.module.extend;

/**
 * Key of a resolved {@link pts.shade.com.alibaba.jvm.sandbox.api.listener.ext.Behavior}: the class
 * and the method's name and descriptor.
 */
public class BehaviorCacheKey {

    /**
     * Compared with Class.equals, which is identity, so the same class name loaded by two loaders
     * gives two different keys.
     */
    private final Class<?> clazz;
    private final String javaMethodName;
    private final String javaMethodDesc;

    public BehaviorCacheKey(Class<?> clazz, String javaMethodName, String javaMethodDesc) {
        this.clazz = clazz;
        this.javaMethodName = javaMethodName;
        this.javaMethodDesc = javaMethodDesc;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getJavaMethodName() {
        return javaMethodName;
    }

    public String getJavaMethodDesc() {
        return javaMethodDesc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BehaviorCacheKey)) {
            return false;
        }
        BehaviorCacheKey that = (BehaviorCacheKey) o;
        // All three parts must match; none may be null, or this throws.
        return clazz.equals(that.clazz) && javaMethodName.equals(that.javaMethodName)
            && javaMethodDesc.equals(that.javaMethodDesc);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal keys hash alike.
        return (clazz.hashCode() * 31 + javaMethodName.hashCode()) * 31 + javaMethodDesc.hashCode();
    }
}
