package com.alibaba.csp.pts.util.reflect;

import java.util.HashMap;
import java.util.Map;

/**
 * Type-name helpers.
 */
public final class AsmUtil {

    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

    static {
        Class<?>[] primitives = {boolean.class, byte.class, char.class, short.class, int.class, long.class,
            float.class, double.class, void.class};
        for (Class<?> primitive : primitives) {
            PRIMITIVES.put(primitive.getName(), primitive);
        }
    }

    private AsmUtil() {
    }

    /**
     * The primitive class of a name such as "int", or null when the name is not a primitive type.
     */
    public static Class<?> getPrimitiveClass(String name) {
        return name == null ? null : PRIMITIVES.get(name);
    }
}
