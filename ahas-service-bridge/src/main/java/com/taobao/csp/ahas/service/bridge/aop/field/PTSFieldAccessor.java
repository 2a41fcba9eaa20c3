package com.taobao.csp.ahas.service.bridge.aop.field;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Attaches values to arbitrary objects, as if the object had one extra field per value type,
 * without changing its class.
 * <p>
 * Objects are told apart by identity, not equals, and are held weakly: what is attached to an
 * object goes away with it. A value is stored under its own class and read back by any type it is
 * assignable to (stored as a SofaTracerSpan, it can be read as a Span). A stored
 * {@link PTSFieldLazyGetter} answers reads for types that have no value of their own.
 */
public class PTSFieldAccessor {

    private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<Object>();

    private static final ConcurrentMap<IdentityKey, ConcurrentMap<Class<?>, Object>> FIELDS =
        new ConcurrentHashMap<IdentityKey, ConcurrentMap<Class<?>, Object>>();

    private PTSFieldAccessor() {
    }

    /**
     * Stores {@code value} on {@code target} under the value's class, replacing a value of the same
     * class. A null target or value is ignored.
     */
    public static void setFieldValue(Object target, Object value) {
        if (target == null || value == null) {
            return;
        }
        expungeStaleEntries();
        IdentityKey key = new IdentityKey(target, QUEUE);
        ConcurrentMap<Class<?>, Object> fields = FIELDS.get(key);
        if (fields == null) {
            ConcurrentMap<Class<?>, Object> created = new ConcurrentHashMap<Class<?>, Object>(4);
            fields = FIELDS.putIfAbsent(key, created);
            if (fields == null) {
                fields = created;
            }
        }
        fields.put(value.getClass(), value);
    }

    /**
     * @return the value stored on {@code target} whose class is {@code type} or a subtype of it,
     * else what a stored {@link PTSFieldLazyGetter} yields for {@code type}, else null
     */
    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(Object target, Class<T> type) {
        if (target == null || type == null) {
            return null;
        }
        Map<Class<?>, Object> fields = FIELDS.get(new IdentityKey(target, null));
        if (fields == null) {
            return null;
        }
        Object value = fields.get(type);
        if (value != null) {
            return (T) value;
        }
        PTSFieldLazyGetter lazyGetter = null;
        for (Map.Entry<Class<?>, Object> entry : fields.entrySet()) {
            if (type.isAssignableFrom(entry.getKey())) {
                return (T) entry.getValue();
            }
            if (entry.getValue() instanceof PTSFieldLazyGetter) {
                lazyGetter = (PTSFieldLazyGetter) entry.getValue();
            }
        }
        return lazyGetter == null ? null : lazyGetter.getValue(type);
    }

    private static void expungeStaleEntries() {
        Object stale;
        while ((stale = QUEUE.poll()) != null) {
            FIELDS.remove(stale);
        }
    }

    /**
     * Weak reference compared by the identity of its referent; a cleared one equals only itself.
     */
    private static final class IdentityKey extends WeakReference<Object> {

        private final int hash;

        IdentityKey(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof IdentityKey)) {
                return false;
            }
            Object referent = get();
            return referent != null && referent == ((IdentityKey) other).get();
        }
    }
}
