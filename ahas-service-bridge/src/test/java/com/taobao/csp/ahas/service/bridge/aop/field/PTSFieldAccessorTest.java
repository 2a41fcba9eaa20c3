/*
 * Checks PTSFieldAccessor, which attaches values to an object without touching its fields. Values
 * are looked up by object identity and read back by type. A PTSFieldLazyGetter stored on one
 * object forwards reads to another object at read time. The test also expects that attaching a
 * value keeps neither the object nor the value from garbage collection.
 */
package com.taobao.csp.ahas.service.bridge.aop.field;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PTSFieldAccessorTest {

    /**
     * Equal to every other instance, so only identity tells two targets apart.
     */
    static class Target {
        @Override
        public boolean equals(Object o) {
            // Any two Target instances are equal and share a hash code.
            return o instanceof Target;
        }

        @Override
        public int hashCode() {
            return 1;
        }
    }

    @Test
    void attachReadByTypeAndThroughLazyGetter() {
        Target connection = new Target();
        Target other = new Target();
        ArrayList<String> span = new ArrayList<String>();
        // Values of different types are attached to the same object side by side.
        PTSFieldAccessor.setFieldValue(connection, "redis://127.0.0.1:6379");
        PTSFieldAccessor.setFieldValue(connection, span);
        // Attaching null is expected to leave the earlier values in place.
        PTSFieldAccessor.setFieldValue(connection, null);

        assertEquals("redis://127.0.0.1:6379", PTSFieldAccessor.getFieldValue(connection, String.class));
        // Stored as an ArrayList, read back as any type it is assignable to.
        assertSame(span, PTSFieldAccessor.getFieldValue(connection, Iterable.class));
        // other equals connection but is a different instance, so it has nothing attached.
        assertNull(PTSFieldAccessor.getFieldValue(other, String.class));
        // No attached value is an Integer, so null comes back.
        assertNull(PTSFieldAccessor.getFieldValue(connection, Integer.class));

        // The builder reads what the connection holds at read time, not at attach time.
        Target builder = new Target();
        // The lazy getter is attached to the builder and points at connection, so reads on the
        // builder go to connection.
        PTSFieldAccessor.setFieldValue(builder, new PTSFieldLazyGetter(connection));
        // The second String replaces the first one on connection.
        PTSFieldAccessor.setFieldValue(connection, "redis://127.0.0.1:6380");
        assertEquals("redis://127.0.0.1:6380", PTSFieldAccessor.getFieldValue(builder, String.class));
    }

    @Test
    void valuesGoAwayWithTheirObject() throws InterruptedException {
        Target target = new Target();
        StringBuilder value = new StringBuilder("attached");
        PTSFieldAccessor.setFieldValue(target, value);
        WeakReference<Object> targetRef = new WeakReference<Object>(target);
        WeakReference<Object> valueRef = new WeakReference<Object>(value);
        target = null;
        value = null;

        // Up to 50 rounds of GC and short sleeps, stopping once both references have cleared.
        for (int i = 0; i < 50 && (targetRef.get() != null || valueRef.get() != null); i++) {
            System.gc();
            Thread.sleep(10);
            // Stale entries are dropped on the next attach.
            PTSFieldAccessor.setFieldValue(new Object(), "other");
        }
        // Both the object and its value are expected to be collected, so the attachment holds
        // neither one strongly.
        assertNull(targetRef.get());
        assertNull(valueRef.get());
    }
}
