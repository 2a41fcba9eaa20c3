/*
 * Keeps one process-wide list of AutoCloseBean instances and closes them from a JVM shutdown hook
 * that the singleton installs when it is created.
 */
package com.alibaba.csp.pts.util.resource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * Closes the registered beans, last registered first, when the JVM shuts down.
 */
public final class ResourceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceManager.class);

    private static final ResourceManager INSTANCE = new ResourceManager();

    /**
     * A copy-on-write list, so beans can be registered from several threads without locking.
     */
    private final List<AutoCloseBean> beans = new CopyOnWriteArrayList<AutoCloseBean>();

    private ResourceManager() {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                closeAll();
            }
        }, "pts-resource-manager-shutdown"));
    }

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    public void register(AutoCloseBean bean) {
        if (bean != null) {
            beans.add(bean);
        }
    }

    private void closeAll() {
        // Walking backwards closes later beans first: with A then B registered, B closes before A,
        // and a failure is only logged so the rest still close.
        for (int i = beans.size() - 1; i >= 0; i--) {
            try {
                beans.get(i).closeQuietly();
            } catch (Throwable e) {
                LOGGER.warn("[ResourceManager] close failed", e);
            }
        }
        beans.clear();
    }
}
