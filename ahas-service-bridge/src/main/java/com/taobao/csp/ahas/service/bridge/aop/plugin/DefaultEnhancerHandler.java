package com.taobao.csp.ahas.service.bridge.aop.plugin;

import com.taobao.csp.ahas.service.bridge.classloader.PluginClassLoader;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Handler named by its fully qualified class name. The named handler (public, no-arg constructor)
 * is created on first use, once per loader of the intercepted classes, through a loader that sees
 * both the plugin jars and that loader (see {@link PluginClassLoader}); so a handler may use the
 * intercepted library's classes directly although the plugin sits on the system class path.
 * <p>
 * A handler that cannot be created is logged once per loader and then treated as not accepting
 * any call, so the intercepted call goes on unchanged.
 */
public class DefaultEnhancerHandler implements EnhancerHandler {

    /**
     * Stands for "could not be created" in the cache.
     */
    private static final EnhancerHandler UNAVAILABLE = new EnhancerHandler() {
        @Override
        public boolean accept(InvokeEvent event) {
            return false;
        }

        @Override
        public void beforeAdvice(InvokeEvent event) {
        }

        @Override
        public void afterAdvice(InvokeEvent event, Object returnValue) {
        }

        @Override
        public void throwAdvice(InvokeEvent event, Throwable throwable) {
        }
    };

    private final String handlerClassName;

    /**
     * Handlers by loader of the intercepted class; the null key stands for the bootstrap loader.
     * A handler's own loader sees that loader, so the handler is held weakly here and kept alive by
     * {@link #anchors} on the intercepted class: it lives as long as the class and its loader, and a
     * discarded application loader can still be collected.
     */
    private final Map<ClassLoader, WeakReference<EnhancerHandler>> handlers =
        new WeakHashMap<ClassLoader, WeakReference<EnhancerHandler>>();

    /**
     * The handler kept on a class of its loader.
     */
    private final ClassValue<EnhancerHandler[]> anchors = new ClassValue<EnhancerHandler[]>() {
        @Override
        protected EnhancerHandler[] computeValue(Class<?> type) {
            return new EnhancerHandler[1];
        }
    };

    public DefaultEnhancerHandler(String handlerClassName) {
        this.handlerClassName = handlerClassName;
    }

    @Override
    public boolean accept(InvokeEvent event) {
        return getHandler(event).accept(event);
    }

    @Override
    public void beforeAdvice(InvokeEvent event) throws InterruptProcessException {
        getHandler(event).beforeAdvice(event);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        getHandler(event).afterAdvice(event, returnValue);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        getHandler(event).throwAdvice(event, throwable);
    }

    private EnhancerHandler getHandler(InvokeEvent event) {
        ClassLoader appLoader = event.getClassLoader();
        EnhancerHandler handler;
        synchronized (handlers) {
            handler = storedHandler(appLoader);
        }
        if (handler != null) {
            return handler;
        }
        handler = createHandler(appLoader);
        Class<?> interceptedClass = null;
        try {
            interceptedClass = Class.forName(event.getClassName(), false, appLoader);
        } catch (Throwable e) {
            // No intercepted class to keep it on: the handler is created again once collected.
        }
        synchronized (handlers) {
            // Another thread may have created one meanwhile; the first one stored is kept.
            EnhancerHandler existing = storedHandler(appLoader);
            if (existing != null) {
                return existing;
            }
            handlers.put(appLoader, new WeakReference<EnhancerHandler>(handler));
            if (interceptedClass != null) {
                anchors.get(interceptedClass)[0] = handler;
            }
        }
        return handler;
    }

    private EnhancerHandler storedHandler(ClassLoader appLoader) {
        WeakReference<EnhancerHandler> ref = handlers.get(appLoader);
        return ref != null ? ref.get() : null;
    }

    private EnhancerHandler createHandler(ClassLoader appLoader) {
        try {
            Class<?> handlerClass;
            try {
                handlerClass = Class.forName(handlerClassName, true, PluginClassLoader.of(appLoader));
            } catch (ClassNotFoundException e) {
                // Not visible from the application side (e.g. an isolated application loader):
                // the plugin's own loader still has it.
                handlerClass = Class.forName(handlerClassName, true, DefaultEnhancerHandler.class.getClassLoader());
            }
            return (EnhancerHandler) handlerClass.getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            LoggerInit.LOGGER.warn("Cannot create enhancer handler {} for loader {}", handlerClassName, appLoader, e);
            return UNAVAILABLE;
        }
    }
}
