package com.alibaba.csp.pts.util.resource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * Builds shadow objects (e.g. a second logging context for load-test traffic) on a thread of their
 * own, a "shadow thread". Interceptors that see a call on a shadow thread know it belongs to the
 * shadow being built, and can hand out the objects saved for it instead of the shared ones.
 */
public final class ShadowObjectAsyncCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShadowObjectAsyncCreator.class);

    /**
     * How long startAsync waits for the shadow thread.
     */
    private static final long TIMEOUT_SECONDS = 60;

    /**
     * Objects saved on the current shadow thread; null on every other thread.
     */
    private static final ThreadLocal<Map<Class<?>, Object>> SHADOW_OBJECTS = new ThreadLocal<Map<Class<?>, Object>>();

    private ShadowObjectAsyncCreator() {
    }

    public static boolean isShadowThread() {
        return SHADOW_OBJECTS.get() != null;
    }

    /**
     * The object saved for the type on the current shadow thread, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getObject(Class<T> type) {
        Map<Class<?>, Object> objects = SHADOW_OBJECTS.get();
        return objects == null ? null : (T) objects.get(type);
    }

    /**
     * Saves an object for the type on the current shadow thread; ignored on other threads.
     */
    public static void saveObject(Class<?> type, Object object) {
        Map<Class<?>, Object> objects = SHADOW_OBJECTS.get();
        if (objects != null) {
            objects.put(type, object);
        }
    }

    /**
     * Runs the creator on a new shadow thread and waits for it.
     *
     * @return what the creator returned when it is of the given type, else null (also when the
     * creator failed or took longer than a minute)
     */
    public static Object startAsync(final Callable<?> creator, Class<?> type) {
        FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                SHADOW_OBJECTS.set(new HashMap<Class<?>, Object>());
                try {
                    return creator.call();
                } finally {
                    SHADOW_OBJECTS.remove();
                }
            }
        });
        Thread thread = new Thread(task, "pts-shadow-" + type.getSimpleName());
        thread.setDaemon(true);
        thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
        thread.start();
        try {
            Object result = task.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return type.isInstance(result) ? result : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            LOGGER.warn("[ShadowObjectAsyncCreator] creating a shadow " + type.getName() + " failed", e);
            return null;
        } finally {
            task.cancel(true);
        }
    }
}
