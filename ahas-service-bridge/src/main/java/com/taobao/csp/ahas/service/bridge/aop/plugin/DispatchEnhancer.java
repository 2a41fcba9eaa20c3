package com.taobao.csp.ahas.service.bridge.aop.plugin;

import java.util.Collections;
import java.util.Map;

/**
 * Enhancer that picks a handler per call, by default by the intercepted method's name
 * ({@link #createMethodMapping()}), falling back to {@link #createDefaultHandler()}. A call without
 * a handler, or whose handler does not accept it, is left alone. Subclasses override the hooks
 * they need; the hooks are called once, on first use.
 */
public abstract class DispatchEnhancer implements Enhancer {

    private volatile Map<String, EnhancerHandler> methodMapping;

    private volatile EnhancerHandler defaultHandler;

    private volatile boolean defaultHandlerCreated;

    /**
     * @return handlers by intercepted method name ("&lt;init&gt;" for constructors)
     */
    protected Map<String, EnhancerHandler> createMethodMapping() {
        return Collections.emptyMap();
    }

    /**
     * @return the handler for methods the mapping does not name, or null for none
     */
    protected EnhancerHandler createDefaultHandler() {
        return null;
    }

    /**
     * @return the handler for this call, or null to leave it alone
     */
    protected EnhancerHandler getHandler(InvokeEvent event) {
        EnhancerHandler handler = getMethodMapping().get(event.getMethodName());
        return handler != null ? handler : getDefaultHandler();
    }

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        EnhancerHandler handler = getHandler(event);
        if (handler != null && handler.accept(event)) {
            handler.beforeAdvice(event);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        EnhancerHandler handler = getHandler(event);
        if (handler != null && handler.accept(event)) {
            handler.afterAdvice(event, returnValue);
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) throws Exception {
        EnhancerHandler handler = getHandler(event);
        if (handler != null && handler.accept(event)) {
            handler.throwAdvice(event, throwable);
        }
    }

    private Map<String, EnhancerHandler> getMethodMapping() {
        Map<String, EnhancerHandler> mapping = methodMapping;
        if (mapping == null) {
            synchronized (this) {
                mapping = methodMapping;
                if (mapping == null) {
                    mapping = createMethodMapping();
                    if (mapping == null) {
                        mapping = Collections.emptyMap();
                    }
                    methodMapping = mapping;
                }
            }
        }
        return mapping;
    }

    private EnhancerHandler getDefaultHandler() {
        if (!defaultHandlerCreated) {
            synchronized (this) {
                if (!defaultHandlerCreated) {
                    defaultHandler = createDefaultHandler();
                    defaultHandlerCreated = true;
                }
            }
        }
        return defaultHandler;
    }
}
