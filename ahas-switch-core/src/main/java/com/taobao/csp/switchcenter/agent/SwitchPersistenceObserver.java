package com.taobao.csp.switchcenter.agent;

/**
 * Told when switch classes of an app were registered, so that their persisted values can be loaded
 * and listened to.
 */
public interface SwitchPersistenceObserver {

    void onSwitchPersistenceChanged(String appName, Class<?>[] switchClasses);
}
