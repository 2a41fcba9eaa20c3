package com.taobao.csp.ahas.service.bridge.aop.field;

/**
 * Stands for the values attached to another object, read when needed rather than copied now, for
 * when the source object gets its values only later. Attached to an object through
 * {@link PTSFieldAccessor#setFieldValue(Object, Object)}, it answers reads on that object for
 * types that have no value of their own.
 */
public class PTSFieldLazyGetter {

    private final Object source;

    public PTSFieldLazyGetter(Object source) {
        this.source = source;
    }

    /**
     * @return the value of the given type currently attached to the source object, or null
     */
    public <T> T getValue(Class<T> type) {
        return PTSFieldAccessor.getFieldValue(source, type);
    }
}
