package com.taobao.csp.ahas.service.bridge.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers for reading library internals. Lookups are quiet: a member that is missing or
 * cannot be used gives null.
 */
public class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * Reads a field, whatever its visibility.
     *
     * @param searchSuperclass whether fields declared by superclasses are looked at too; otherwise
     *                         only the object's own class (and public fields) are
     * @return the value, or null when the target is null or the field is not found or not readable
     */
    public static Object getFieldValue(Object target, String fieldName, boolean searchSuperclass) {
        if (target == null || fieldName == null) {
            return null;
        }
        Field field = findField(target.getClass(), fieldName, searchSuperclass);
        if (field == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    /**
     * Invokes a method, whatever its visibility, choosing the first one found with that name and
     * number of parameters.
     *
     * @param searchSuperclass whether methods declared by superclasses are looked at too;
     *                         otherwise only the object's own class (and public methods) are
     * @return the result, or null when the target is null, the method is not found or the call
     * fails
     */
    public static Object invokeMethod(Object target, String methodName, Object[] args, boolean searchSuperclass) {
        if (target == null || methodName == null) {
            return null;
        }
        Object[] arguments = args == null ? new Object[0] : args;
        Method method = findMethod(target.getClass(), methodName, arguments, searchSuperclass);
        if (method == null) {
            return null;
        }
        try {
            method.setAccessible(true);
            return method.invoke(target, arguments);
        } catch (Exception e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    /**
     * Tells whether {@code clazz} is, extends or implements the named class, loading that class
     * through {@code classLoader} (null for the bootstrap loader). When the named class cannot be
     * loaded there, the names in the hierarchy of {@code clazz} are compared instead.
     */
    public static boolean isAssignableFrom(ClassLoader classLoader, Class<?> clazz, String className) {
        if (clazz == null || className == null) {
            return false;
        }
        try {
            return Class.forName(className, false, classLoader).isAssignableFrom(clazz);
        } catch (ClassNotFoundException e) {
            return hasSupertypeNamed(clazz, className);
        } catch (LinkageError e) {
            return hasSupertypeNamed(clazz, className);
        }
    }

    private static boolean hasSupertypeNamed(Class<?> clazz, String className) {
        if (clazz == null) {
            return false;
        }
        if (clazz.getName().equals(className)) {
            return true;
        }
        if (hasSupertypeNamed(clazz.getSuperclass(), className)) {
            return true;
        }
        for (Class<?> anInterface : clazz.getInterfaces()) {
            if (hasSupertypeNamed(anInterface, className)) {
                return true;
            }
        }
        return false;
    }

    private static Field findField(Class<?> clazz, String fieldName, boolean searchSuperclass) {
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // look further
            }
            if (!searchSuperclass) {
                break;
            }
        }
        try {
            return clazz.getField(fieldName);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static Method findMethod(Class<?> clazz, String methodName, Object[] args, boolean searchSuperclass) {
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            Method method = pick(current.getDeclaredMethods(), methodName, args);
            if (method != null) {
                return method;
            }
            if (!searchSuperclass) {
                break;
            }
        }
        return pick(clazz.getMethods(), methodName, args);
    }

    private static Method pick(Method[] methods, String methodName, Object[] args) {
        for (Method method : methods) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                return method;
            }
        }
        return null;
    }
}
