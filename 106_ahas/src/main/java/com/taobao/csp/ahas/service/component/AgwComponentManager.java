/*
 * Lazily creates a single shared gateway client on first request, and reads the deployment type
 * from a system property.
 */
package com.taobao.csp.ahas.service.component;

/**
 * Holds the process-wide gateway client.
 */
public class AgwComponentManager {

    private static volatile AgwComponent agwComponent;

    public static AgwComponent getAgwComponent() {
        if (agwComponent == null) {
            synchronized (AgwComponentManager.class) {
                // Double-checked locking: the volatile field makes the unlocked check see a fully
                // built component, and this second check stops racing threads from building two.
                if (agwComponent == null) {
                    agwComponent = new AgwComponent();
                }
            }
        }
        return agwComponent;
    }

    /**
     * A privately deployed gateway: {@code -Dahas.agw.type=private}.
     */
    public static boolean isPrivate() {
        return "private".equalsIgnoreCase(System.getProperty("ahas.agw.type"));
    }
}
