/*
 * Holds every registered switch in one static map keyed by app name and then by switch name,
 * shared by all callers in the class loader. register is the only writer, and it keeps whichever
 * instance arrived first. Readers get a single switch, a sorted snapshot of one app, or a live
 * read-only view of the app names.
 */
package com.taobao.csp.switchcenter.core;

import com.taobao.csp.switchcenter.bean.Switch;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registry of the switches, per app and switch name.
 */
public final class SwitchContainer {

    /**
     * Both the outer and the inner maps are concurrent, so registration and lookups may run on
     * different threads without further locking.
     */
    private static final ConcurrentMap<String, ConcurrentMap<String, Switch>> SWITCHES =
            new ConcurrentHashMap<String, ConcurrentMap<String, Switch>>();

    /**
     * A switch registered again keeps the first registration, with its value history.
     */
    static Switch register(Switch switchBean) {
        ConcurrentMap<String, Switch> appSwitches = SWITCHES.get(switchBean.getAppName());
        if (appSwitches == null) {
            // putIfAbsent followed by a fresh get means that when two threads register the first
            // switch of an app at once, both go on with the one inner map that won.
            SWITCHES.putIfAbsent(switchBean.getAppName(), new ConcurrentHashMap<String, Switch>());
            appSwitches = SWITCHES.get(switchBean.getAppName());
        }
        Switch existing = appSwitches.putIfAbsent(switchBean.getName(), switchBean);
        return existing == null ? switchBean : existing;
    }

    public static Switch getSwitchBean(String appName, String key) {
        // ConcurrentHashMap rejects null keys, so a null app or key is answered with null here
        // instead of throwing.
        if (appName == null || key == null) {
            return null;
        }
        Map<String, Switch> appSwitches = SWITCHES.get(appName);
        return appSwitches == null ? null : appSwitches.get(key);
    }

    public static Field getSwitchField(String appName, String key) {
        Switch switchBean = getSwitchBean(appName, key);
        return switchBean == null ? null : switchBean.getField();
    }

    /**
     * The switches of an app, sorted by name; empty for an unknown app.
     */
    public static Map<String, Switch> getSwitches(String appName) {
        Map<String, Switch> appSwitches = appName == null ? null : SWITCHES.get(appName);
        if (appSwitches == null) {
            return Collections.emptyMap();
        }
        // The copy into a TreeMap sorts the result by name, and switches registered after the call
        // do not show up in it.
        return Collections.unmodifiableMap(new TreeMap<String, Switch>(appSwitches));
    }

    public static Set<String> getAppNames() {
        // The view is live, so apps registered later appear in it, but callers cannot change it.
        return Collections.unmodifiableSet(SWITCHES.keySet());
    }

    private SwitchContainer() {
    }
}
