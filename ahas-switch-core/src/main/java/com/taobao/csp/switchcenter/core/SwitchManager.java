/*
 * Scans classes and Spring beans by reflection, turns qualifying fields into Switch entries in
 * SwitchContainer, and then changes their values by name. A change flows through set: look up the
 * switch, swap its value under that switch's own lock, log it, notify each registered Listener,
 * then run the field's @Callback class if it has one, whose outcome becomes the result. Listeners
 * sit in one static list shared by all apps, so a listener hears about changes in every app.
 * Switches must be registered before they are set, because an unknown name fails with
 * SWITCH_NOT_EXIST.
 */
package com.taobao.csp.switchcenter.core;

import com.taobao.csp.switchcenter.annotation.Callback;
import com.taobao.csp.switchcenter.annotation.NameSpace;
import com.taobao.csp.switchcenter.bean.Result;
import com.taobao.csp.switchcenter.bean.Switch;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.switchcenter.message.ErrorType;
import com.taobao.csp.switchcenter.util.SwitchUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point of the switch centre: registers switches and reads and changes their values.
 * <ul>
 * <li>a switch class: each static, non-final field is a switch named {@code <namespace>.<field>}, the
 * namespace being the class's {@link NameSpace} or else its name;</li>
 * <li>a Spring bean with {@code @Value("${key...}")} fields: each such field is a switch named by its
 * property key (other expressions: {@code <bean>.<field>});</li>
 * <li>a {@code @ConfigurationProperties(prefix)} bean: each non-static, non-final field is a switch
 * named {@code <prefix>.<field>}.</li>
 * </ul>
 * Spring beans are registered under their bean name as namespace.
 */
public final class SwitchManager {

    /**
     * The Spring annotation types are named by string and loaded at run time through
     * annotationType, so this class needs no Spring classes to compile or load.
     */
    private static final String SPRING_VALUE = "org.springframework.beans.factory.annotation.Value";
    private static final String SPRING_PROPERTIES = "org.springframework.boot.context.properties.ConfigurationProperties";

    /**
     * Copy-on-write lets set iterate while addListener runs on another thread without a
     * ConcurrentModificationException, and each loop sees the list as it was when the loop began.
     * Nothing in this class removes a listener.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<Listener>();

    public static void init(Class<?>... switchClasses) {
        // The app name is the project.name system property, or "default" when that property is
        // blank or unset.
        init(SwitchUtil.getAppNameOrDefault(), switchClasses);
    }

    public static void init(String appName, Class<?>... switchClasses) {
        for (Class<?> switchClass : switchClasses) {
            NameSpace nameSpace = switchClass.getAnnotation(NameSpace.class);
            // Without @NameSpace the namespace is the binary class name, so a nested class gives
            // something like "pkg.Outer$Inner", and its switch names contain '$'.
            String ns = nameSpace == null ? switchClass.getName() : nameSpace.nameSpace();
            for (Field field : switchClass.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Instance fields, final fields and synthetic fields are all skipped.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isSynthetic()) {
                    // Example: field mode in a class with @NameSpace("core") becomes switch
                    // "core.mode". The two nulls sit where the Spring variants pass the context
                    // and the bean name.
                    register(new Switch(appName, ns + "." + field.getName(), ns, field, null, null));
                }
            }
        }
    }

    public static void addListener(Listener listener) {
        // A null listener is ignored, so set never calls onChange on null. A listener added twice
        // is called twice for each change.
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    /**
     * @param context the Spring application context (typed Object so that no Spring class is needed
     *                here); beans are looked up by name through its getBean(String)
     */
    public static void initSpring(String appName, ClassLoader classLoader, Object context, Map<String, Class<?>> springClasses) {
        for (Map.Entry<String, Class<?>> entry : springClasses.entrySet()) {
            Class<? extends Annotation> valueType = annotationType(SPRING_VALUE, classLoader, entry.getValue());
            // When the Spring @Value type can be loaded through neither loader, the whole bean is
            // skipped.
            if (valueType == null) {
                continue;
            }
            for (Field field : entry.getValue().getDeclaredFields()) {
                Annotation value = field.getAnnotation(valueType);
                // Only non-static, non-final fields that carry @Value qualify, which is the
                // reverse of init's static-field rule.
                if (value == null || Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                String key = placeholderKey(attribute(value, "value"));
                // Example: @Value("${feature.on:false}") on field on of bean "cfg" gives switch
                // "feature.on", while @Value("#{cfg.x}") has no single placeholder and so gives
                // "cfg.on".
                String name = key == null ? entry.getKey() + "." + field.getName() : key;
                // The bean name goes in twice, once as the namespace and once as the name to look
                // the bean up by in context.
                register(new Switch(appName, name, entry.getKey(), field, context, entry.getKey()));
            }
        }
    }

    /**
     * Same as {@link #initSpring} for {@code @ConfigurationProperties} beans.
     */
    public static void initSpringProperties(String appName, ClassLoader classLoader, Object context, Map<String, Class<?>> springClasses) {
        for (Map.Entry<String, Class<?>> entry : springClasses.entrySet()) {
            Class<?> beanClass = entry.getValue();
            Class<? extends Annotation> propertiesType = annotationType(SPRING_PROPERTIES, classLoader, beanClass);
            Annotation properties = propertiesType == null ? null : beanClass.getAnnotation(propertiesType);
            // A class without @ConfigurationProperties, or whose annotation type cannot be loaded,
            // is skipped.
            if (properties == null) {
                continue;
            }
            String prefix = attribute(properties, "prefix");
            if (prefix == null || prefix.isEmpty()) {
                // prefix takes precedence, and an empty or unreadable prefix falls back to the
                // value attribute, which may itself be empty or null.
                prefix = attribute(properties, "value");
            }
            for (Field field : beanClass.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()) {
                    continue;
                }
                // Example: prefix "app.feature" with field enabled gives "app.feature.enabled",
                // and with no prefix at all, bean "cfg" gives "cfg.enabled". Unlike initSpring,
                // every instance field qualifies, whether or not it is annotated.
                String name = (prefix == null || prefix.isEmpty() ? entry.getKey() : prefix) + "." + field.getName();
                register(new Switch(appName, name, entry.getKey(), field, context, entry.getKey()));
            }
        }
    }

    public static Switch getSwitch(String appName, String key) {
        return SwitchContainer.getSwitchBean(appName, key);
    }

    /**
     * Sets the value and records {@code modifiedTime} as the switch's last modification time.
     */
    public static Result setValue(String appName, String key, String value, long modifiedTime) {
        return set(appName, key, value, true, modifiedTime);
    }

    /**
     * Sets the value and leaves the last modification time as it is (used for values loaded at start,
     * so that they count as the starting state, not as a change).
     */
    public static Result setValueWithoutTime(String appName, String key, String value) {
        return set(appName, key, value, false, 0L);
    }

    private static Result set(String appName, String key, String value, boolean withTime, long modifiedTime) {
        Switch switchBean = SwitchContainer.getSwitchBean(appName, key);
        // An unknown app or name, a null one included, fails before any lock is taken or any
        // listener is called.
        if (switchBean == null) {
            return Result.fail(ErrorType.SWITCH_NOT_EXIST, "no switch " + key + " in app " + appName);
        }
        String oldValue;
        // The lock is the Switch object itself. SwitchContainer keeps the first registered
        // instance, so every caller for the same name locks the same object, which makes reading
        // the old value, writing the new one and stamping the time one step per switch. Other
        // switches are not blocked.
        synchronized (switchBean) {
            try {
                oldValue = switchBean.getValue();
                switchBean.setValue(value);
            } catch (Throwable e) {
                SwitchRecordLog.warn("[SwitchManager] app {0}, switch {1}: value {2} not applied", appName, key, value, e);
                return Result.fail(ErrorType.VALUE_INVALID, "value " + value + " not applied to " + key + ": " + e);
            }
            if (withTime) {
                switchBean.setLastModifiedTime(modifiedTime);
            }
        }
        // Listeners run outside the lock, so a slow listener does not hold up other sets on this
        // switch. Two close sets on the same switch may therefore reach the listeners in either
        // order.
        SwitchRecordLog.info("[SwitchManager] app {0}, switch {1} set from {2} to {3}", appName, key, oldValue, value);
        for (Listener listener : LISTENERS) {
            try {
                listener.onChange(appName, key, oldValue, value);
            } catch (Throwable e) {
                SwitchRecordLog.warn("[SwitchManager] listener {0} failed on {1}", listener, key, e);
            }
        }
        // The callback's outcome decides the result, so CALLBACK_FAIL can come back even though
        // the value is already applied and the listeners already told.
        return runCallback(switchBean, value);
    }

    private static Result runCallback(Switch switchBean, String value) {
        Callback callback = switchBean.getField().getAnnotation(Callback.class);
        if (callback == null) {
            return Result.success();
        }
        try {
            ClassLoader loader = switchBean.getField().getDeclaringClass().getClassLoader();
            Class<?> callbackClass;
            // The loader of the class declaring the field is tried first, then the thread context
            // loader, so a callback class visible to only one of them is still found. Passing true
            // runs the class's static initialiser on first load.
            try {
                callbackClass = Class.forName(callback.value(), true, loader);
            } catch (ClassNotFoundException e) {
                callbackClass = Class.forName(callback.value(), true, Thread.currentThread().getContextClassLoader());
            }
            SwitchCallback instance = (SwitchCallback) callbackClass.getDeclaredConstructor().newInstance();
            instance.excute(switchBean.getNameSpace(), switchBean.getName(), value);
            return Result.success();
        } catch (Throwable e) {
            SwitchRecordLog.warn("[SwitchManager] callback {0} of {1} failed", callback.value(), switchBean, e);
            return Result.fail(ErrorType.CALLBACK_FAIL, callback.value() + ": " + e);
        }
    }

    private static void register(Switch switchBean) {
        // The identity check means only the first registration of an app and name is logged; a
        // repeat gets the earlier instance back and stays silent.
        if (SwitchContainer.register(switchBean) == switchBean) {
            SwitchRecordLog.info("[SwitchManager] app {0}: switch {1} registered", switchBean.getAppName(), switchBean.getName());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Annotation> annotationType(String name, ClassLoader classLoader, Class<?> beanClass) {
        // The caller's loader is tried first, then the bean class's loader. Passing false to
        // forName loads the type without running its static code.
        ClassLoader[] loaders = {classLoader, beanClass.getClassLoader()};
        for (ClassLoader loader : loaders) {
            try {
                // The first loader that finds the class wins, and a failure of any kind moves on
                // to the next loader.
                return (Class<? extends Annotation>) Class.forName(name, false, loader);
            } catch (Throwable e) {
                // try the next loader
            }
        }
        return null;
    }

    private static String attribute(Annotation annotation, String name) {
        try {
            // A missing member or a non-String result gives null rather than an exception, because
            // the ClassCastException is caught too.
            Method method = annotation.annotationType().getMethod(name);
            return (String) method.invoke(annotation);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * "${a.b:1}" gives "a.b"; anything but a single placeholder gives null.
     */
    private static String placeholderKey(String expression) {
        // Example: "${a}${b}" starts and ends correctly but has a second "${" at index 4, so it
        // gives null, as do "#{x}" and a plain literal.
        if (expression == null || !expression.startsWith("${") || !expression.endsWith("}")
                || expression.indexOf("${", 2) >= 0) {
            return null;
        }
        String key = expression.substring(2, expression.length() - 1);
        int colon = key.indexOf(':');
        // Only the first colon splits off the default, so "${k:a:b}" gives "k".
        return colon >= 0 ? key.substring(0, colon) : key;
    }

    private SwitchManager() {
    }
}
