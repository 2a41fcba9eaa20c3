package com.taobao.csp.switchcenter.bean;

import com.taobao.csp.third.com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * One switch: a field whose value can be read and set at run time. A static field of a switch class
 * has no target; a field of a Spring bean is reached through the bean, which is looked up in the
 * application context on first use (the bean is still being created when it is registered).
 */
public class Switch {

    private final String appName;
    private final String name;
    private final String nameSpace;
    private volatile long lastModifiedTime;

    private final transient Field field;
    private final transient Object context;
    private final transient String beanName;
    private transient Method setter;
    private transient volatile Object target;

    public Switch(String appName, String name, String nameSpace, Field field, Object context, String beanName) {
        this.appName = appName;
        this.name = name;
        this.nameSpace = nameSpace;
        this.field = field;
        this.context = context;
        this.beanName = beanName;
        field.setAccessible(true);
        if (!Modifier.isStatic(field.getModifiers())) {
            String fieldName = field.getName();
            String setterName = "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
            try {
                setter = field.getDeclaringClass().getMethod(setterName, field.getType());
            } catch (NoSuchMethodException e) {
                setter = null;
            }
        }
    }

    public String getAppName() {
        return appName;
    }

    public String getName() {
        return name;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String getType() {
        return field.getGenericType().getTypeName();
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public Field getField() {
        return field;
    }

    /**
     * Current value as text: strings as they are, other values as JSON.
     */
    public String getValue() throws ReflectiveOperationException {
        Object value = field.get(target());
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return JSON.toJSONString(value);
    }

    /**
     * Converts the text to the field's type and stores it, through the bean's setter when there is
     * one (so a bean's own checks run) and into the field otherwise.
     */
    public void setValue(String text) throws ReflectiveOperationException {
        Object value = parse(text, field.getType(), field.getGenericType());
        Object owner = target();
        if (setter != null) {
            setter.invoke(owner, value);
        } else {
            field.set(owner, value);
        }
    }

    private Object target() throws ReflectiveOperationException {
        if (context == null || target != null) {
            return target;
        }
        target = context.getClass().getMethod("getBean", String.class).invoke(context, beanName);
        return target;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(String text, Class<?> type, Type genericType) {
        if (type == String.class) {
            return text;
        }
        if (text == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("null for a " + type + " switch");
            }
            return null;
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) type, text.trim());
        }
        if (type == char.class || type == Character.class) {
            if (text.length() != 1) {
                throw new IllegalArgumentException("not a single character: " + text);
            }
            return text.charAt(0);
        }
        Object value = JSON.parseObject(text, genericType);
        if (value == null && type.isPrimitive()) {
            throw new IllegalArgumentException("not a " + type + ": " + text);
        }
        return value;
    }

    @Override
    public String toString() {
        return appName + ":" + name;
    }
}
