package com.taobao.csp.switchcenter.agent;

import com.taobao.csp.switchcenter.log.SwitchRecordLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the persistence observers and tells each of them, in the order they were added, about newly
 * registered switch classes.
 */
public final class SwitchObserverManager {

    private static final List<SwitchPersistenceObserver> OBSERVERS = new CopyOnWriteArrayList<SwitchPersistenceObserver>();

    public static void addSwitchPersistenceObserver(SwitchPersistenceObserver observer) {
        if (observer != null) {
            OBSERVERS.add(observer);
        }
    }

    /**
     * A failing observer is logged and does not keep the others from being told.
     */
    public static void updateSwitchPersistence(String appName, Class<?>[] switchClasses) {
        for (SwitchPersistenceObserver observer : OBSERVERS) {
            try {
                observer.onSwitchPersistenceChanged(appName, switchClasses);
            } catch (Throwable e) {
                SwitchRecordLog.warn("[SwitchObserverManager] observer {0} failed for app {1}", observer, appName, e);
            }
        }
    }

    private SwitchObserverManager() {
    }
}
