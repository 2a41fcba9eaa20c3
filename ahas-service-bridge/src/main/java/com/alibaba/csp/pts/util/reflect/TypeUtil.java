package com.alibaba.csp.pts.util.reflect;

import java.util.HashSet;
import java.util.Set;

/**
 * Matches classes against type names taken from rules. Names are compared, so nothing is loaded:
 * a rule naming a class the application lacks simply does not match.
 */
public final class TypeUtil {

    private TypeUtil() {
    }

    /**
     * True when the names are exactly the given parameter types, in order. A name may be the binary
     * name ("[Ljava.lang.String;") or the source name ("java.lang.String[]"); null names mean none.
     */
    public static boolean isTypesMatch(ClassLoader classLoader, String[] names, Class<?>[] types) {
        int nameCount = names == null ? 0 : names.length;
        int typeCount = types == null ? 0 : types.length;
        if (nameCount != typeCount) {
            return false;
        }
        for (int i = 0; i < nameCount; i++) {
            if (!isNameOf(names[i], types[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the class, one of its superclasses or one of its interfaces has the name, i.e. an
     * instance of the class is an instance of the named type.
     */
    public static boolean isTypeMatch(ClassLoader classLoader, Class<?> clazz, String name) {
        if (clazz == null || name == null) {
            return false;
        }
        String trimmed = name.trim();
        Set<Class<?>> visited = new HashSet<Class<?>>();
        return isTypeMatch(clazz, trimmed, visited);
    }

    private static boolean isTypeMatch(Class<?> clazz, String name, Set<Class<?>> visited) {
        if (clazz == null || !visited.add(clazz)) {
            return false;
        }
        if (isNameOf(name, clazz)) {
            return true;
        }
        for (Class<?> face : clazz.getInterfaces()) {
            if (isTypeMatch(face, name, visited)) {
                return true;
            }
        }
        return isTypeMatch(clazz.getSuperclass(), name, visited);
    }

    private static boolean isNameOf(String name, Class<?> type) {
        if (name == null || type == null) {
            return false;
        }
        String trimmed = name.trim();
        return trimmed.equals(type.getName()) || trimmed.equals(type.getCanonicalName());
    }
}
