package com.taobao.csp.switchcenter.util;

import com.taobao.csp.switchcenter.bean.Switch;
import com.taobao.csp.switchcenter.core.SwitchContainer;

import java.lang.reflect.Field;

public final class SwitchUtil {

    /**
     * App name used when none is configured.
     */
    public static final String DEFAULT_APP_NAME = "default";

    /**
     * The {@code project.name} system property, or null.
     */
    public static String getAppName() {
        return System.getProperty("project.name");
    }

    public static String getAppNameOrDefault() {
        String appName = getAppName();
        return StringUtil.isBlank(appName) ? DEFAULT_APP_NAME : appName;
    }

    /**
     * Older persisted configs name a switch by its field name alone; such a key is mapped to the full
     * {@code <namespace>.<field>} name when exactly one switch of the app has that field name. Any
     * other key is returned as it is.
     */
    public static String adapterOldVersionKey(String appName, String key) {
        if (key == null || SwitchContainer.getSwitchBean(appName, key) != null) {
            return key;
        }
        String found = null;
        for (Switch switchBean : SwitchContainer.getSwitches(appName).values()) {
            if (switchBean.getName().endsWith("." + key) && switchBean.getField().getName().equals(key)) {
                if (found != null) {
                    return key;
                }
                found = switchBean.getName();
            }
        }
        return found == null ? key : found;
    }

    /**
     * Older persisted configs store a text switch as a JSON string ({@code "\"on\""}); for a String
     * switch such a value is unquoted. Other values are returned as they are.
     */
    public static String adapterOldVersionValue(String appName, String key, String value) {
        Switch switchBean = SwitchContainer.getSwitchBean(appName, key);
        if (switchBean == null || value == null || switchBean.getField().getType() != String.class) {
            return value;
        }
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).replace("\\\"", "\"");
        }
        return value;
    }

    /**
     * Whether the field is declared by one of the classes.
     */
    public static boolean isFieldInClasses(Field field, Class<?>... classes) {
        if (field == null || classes == null) {
            return false;
        }
        for (Class<?> clazz : classes) {
            if (field.getDeclaringClass() == clazz) {
                return true;
            }
        }
        return false;
    }

    /**
     * Config id of one namespace of an app: {@code <dataId>-<namespace>}, with '$' of nested class
     * names (not allowed in config ids) turned into '.'.
     */
    public static String getDiamondDataIdByNamespace(String dataId, String nameSpace) {
        return dataId + "-" + nameSpace.replace('$', '.');
    }

    private SwitchUtil() {
    }
}
