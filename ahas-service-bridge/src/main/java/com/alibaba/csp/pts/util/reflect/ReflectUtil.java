package com.alibaba.csp.pts.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection on members that may be private, inherited or final. Fields and methods are looked up
 * in the class of the target and then in its superclasses.
 */
public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * The value of a field, or null when the field is missing or cannot be read.
     */
    public static Object getFieldValueQuietly(Object target, String fieldName) {
        if (target == null || fieldName == null) {
            return null;
        }
        try {
            Field field = findField(target.getClass(), fieldName);
            return field == null ? null : field.get(target);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets a field, final ones included; a missing field or a failure is ignored.
     */
    public static void setFieldValueQuietly(Object target, String fieldName, Object value) {
        if (target == null || fieldName == null) {
            return;
        }
        try {
            Field field = findField(target.getClass(), fieldName);
            if (field != null) {
                field.set(target, value);
            }
        } catch (Exception e) {
            // quietly
        }
    }

    /**
     * The first method of that name, declared by the class or a superclass, or public on one of its
     * interfaces; null when there is none.
     */
    public static Method getMethodByName(Class<?> clazz, String methodName) {
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(methodName)) {
                    return method;
                }
            }
        }
        if (clazz != null) {
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals(methodName)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Calls the method of that name whose parameters take the arguments.
     *
     * @throws IllegalArgumentException when there is no such method
     * @throws IllegalStateException    when the method cannot be called; an exception the method
     *                                  throws is rethrown as it is when unchecked
     */
    public static Object invokeMethodByName(Object target, String methodName, Object[] args) {
        if (target == null) {
            throw new IllegalArgumentException("target is null, method " + methodName);
        }
        Object[] arguments = args == null ? new Object[0] : args;
        Method method = findMethod(target.getClass(), methodName, arguments);
        if (method == null) {
            throw new IllegalArgumentException("no method " + methodName + " with " + arguments.length
                + " matching arguments in " + target.getClass().getName());
        }
        return invokeMethod(target, method, arguments);
    }

    /**
     * Calls the method, private ones included.
     *
     * @throws IllegalStateException when the method cannot be called; an exception the method
     *                               throws is rethrown as it is when unchecked
     */
    public static Object invokeMethod(Object target, Method method, Object... args) {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("invoke " + method + " failed", cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("invoke " + method + " failed", e);
        }
    }

    private static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Method findMethod(Class<?> clazz, String methodName, Object[] args) {
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                    return method;
                }
            }
        }
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
