package com.taobao.csp.switchcenter.spi;

import com.taobao.csp.switchcenter.log.SwitchRecordLog;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Loads SPI implementations listed under META-INF/services, through the loader of the SPI
 * interface.
 */
public final class SpiLoader {

    /**
     * The implementation with the lowest {@link SpiOrder} value (unannotated ones come last), or
     * null when there is none; an entry that fails to load is logged and skipped.
     */
    public static <T> T loadHighestPriorityInstance(Class<T> clazz) {
        T best = null;
        int bestOrder = SpiOrder.LOWEST_PRECEDENCE;
        Iterator<T> it = ServiceLoader.load(clazz, clazz.getClassLoader()).iterator();
        while (true) {
            T instance;
            try {
                if (!it.hasNext()) {
                    break;
                }
                instance = it.next();
            } catch (Throwable e) {
                SwitchRecordLog.warn("[SpiLoader] failed to load an implementation of {0}", clazz.getName(), e);
                continue;
            }
            SpiOrder order = instance.getClass().getAnnotation(SpiOrder.class);
            int value = order == null ? SpiOrder.LOWEST_PRECEDENCE : order.value();
            if (best == null || value < bestOrder) {
                best = instance;
                bestOrder = value;
            }
        }
        return best;
    }

    private SpiLoader() {
    }
}
