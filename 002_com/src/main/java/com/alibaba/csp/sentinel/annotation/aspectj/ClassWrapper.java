/*
 * Holds the result of a class lookup, including one that found nothing: wrap turns null into
 * none(), so present is true exactly when clazz is non-null.
 */
package com.alibaba.csp.sentinel.annotation.aspectj;

class ClassWrapper {
    private final Class<?> clazz;
    private final boolean present;

    private ClassWrapper(Class<?> clazz, boolean present) {
        this.clazz = clazz;
        this.present = present;
    }

    static ClassWrapper wrap(Class<?> clazz) {
        if (clazz == null) {
            return none();
        }
        return new ClassWrapper(clazz, true);
    }

    static ClassWrapper none() {
        return new ClassWrapper(null, false);
    }

    Class<?> getClazz() {
        return clazz;
    }

    boolean isPresent() {
        return present;
    }
}
