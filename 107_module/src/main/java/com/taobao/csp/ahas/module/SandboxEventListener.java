/*
 * Turns the sandbox's before, return and throw callbacks into calls on plugin advice. Each
 * callback rebuilds a MethodIdentifier from the advice's class, method name and parameter
 * descriptor. It then asks the AdviceEventRouter, filled earlier by SandboxFilter, for that
 * method's plugins under the advice's class loader. before builds an InvokeEvent and attaches it
 * to the advice; afterReturning and afterThrowing read that attachment back, so they act only on
 * calls whose before step ran.
 */
package com.taobao.csp.ahas.module;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.taobao.csp.ahas.module.bytecode.Descriptor;
import com.taobao.csp.ahas.module.dispatcher.AdviceEventRouter;
import com.taobao.csp.ahas.module.dispatcher.MethodAdviceHandler;
import com.taobao.csp.ahas.module.dispatcher.MethodIdentifier;
import com.taobao.csp.ahas.module.extend.Advice;
import com.taobao.csp.ahas.module.extend.AdviceListener;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.aop.plugin.JavaMethod;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import pts.shade.com.alibaba.jvm.sandbox.api.ProcessControlException;
import pts.shade.com.alibaba.jvm.sandbox.api.listener.ext.Behavior;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * 按 router 中事先匹配好的类+方法查找插件，并在方法前后执行插件
 */
public class SandboxEventListener extends AdviceListener {

    private final static Logger LOGGER = LoggerFactory.getLogger(SandboxEventListener.class);

    /**
     * One handler per listener runs the plugin lists for every call this listener receives.
     */
    private MethodAdviceHandler adviceHandler = new MethodAdviceHandler();

    /**
     * When true, each callback first checks RouteConfigManager.enableAgent() and does nothing
     * while it is false.
     */
    private boolean isPluginSupportDisable;

    private AdviceEventRouter router;

    public SandboxEventListener(boolean isPluginSupportDisable, AdviceEventRouter router) {
        this.isPluginSupportDisable = isPluginSupportDisable;
        this.router = router;
    }

    @Override
    protected void before(Advice advice) throws Exception {
        if (isPluginSupportDisable && !RouteConfigManager.enableAgent()) {
            return;
        }
        // Repeats SandboxFilter's exclusion check at call time, so an excluded class gets no
        // advice whatever was woven.
        if (SandboxFilter.isExcludedClass(advice.getClassName())) {
            return;
        }

        // The parameter part of the JVM method descriptor must identify the same method that
        // SandboxFilter.doMethodFilter registered from parameter type names, or the lookup below
        // finds nothing.
        String parameter = Descriptor.getParameterDescriptor(advice.getMethodDescriptor());
        MethodIdentifier find = new MethodIdentifier(advice.getClassName(), advice.getMethodName(), parameter);
        List<AspectPlugin> plugins = router.methodPlugins(advice.getLoader(), find);

        // Returning here attaches no InvokeEvent, so the matching after callbacks also find
        // nothing to act on.
        if (plugins == null || plugins.isEmpty()) {
            LOGGER.error("no plugin for this method was found, {}", find);
            return;
        }

        InvokeEvent event = createInvokeEvent(advice);
        // The attached event is the only state carried from before to the after callbacks of the
        // same invocation.
        advice.attach(event);
        try {
            adviceHandler.beforeAdvice(plugins, event);
        } catch (ProcessControlException e) {
            // When a plugin returns or throws immediately, its result is applied to the advice and
            // the after hooks run here, so plugins still see the substituted return value or
            // throwable; any other state skips both steps.
            if (ProcessControlException.State.RETURN_IMMEDIATELY.equals(e.getState())) {
                advice.applyReturn(e.getRespond());
                afterReturning(advice);
            } else if (ProcessControlException.State.THROWS_IMMEDIATELY.equals(e.getState())){
                advice.applyThrows((Throwable) e.getRespond());
                afterThrowing(advice);
            }
            // Rethrown so the sandbox applies the requested control flow to the woven method.
            throw e;
        } catch (Exception e) {
            LOGGER.error(String.format("beforeAdvice failed, %s, %s", find, e.getMessage()), e);
        }
    }

    @Override
    protected void afterReturning(Advice advice) {
        if (isPluginSupportDisable && !RouteConfigManager.enableAgent()) {
            return;
        }
        if (SandboxFilter.isExcludedClass(advice.getClassName())) {
            return;
        }

        String parameter = Descriptor.getParameterDescriptor(advice.getMethodDescriptor());
        MethodIdentifier find = new MethodIdentifier(advice.getClassName(), advice.getMethodName(), parameter);
        List<AspectPlugin> plugins = router.methodPlugins(advice.getLoader(), find);

        if (plugins == null || plugins.isEmpty()) {
            LOGGER.error("no plugin for this method was found, {}", find);
            return;
        }

        // Null when before returned early, for example because the agent was disabled at that
        // moment but is enabled now.
        InvokeEvent event = (InvokeEvent) advice.attachment();
        if (event == null) {
            LOGGER.error("the attachment could not be found in the event.");
            return;
        }

        try {
            adviceHandler.afterAdvice(plugins, event, advice.getReturnObj());
        } catch (Exception e) {
            LOGGER.error(String.format("afterAdvice failed, %s, %s", find, e.getMessage()), e);
        }

    }

    @Override
    protected void afterThrowing(Advice advice) {
        if (isPluginSupportDisable && !RouteConfigManager.enableAgent()) {
            return;
        }
        if (SandboxFilter.isExcludedClass(advice.getClassName())) {
            return;
        }

        String parameter = Descriptor.getParameterDescriptor(advice.getMethodDescriptor());
        MethodIdentifier find = new MethodIdentifier(advice.getClassName(), advice.getMethodName(), parameter);
        List<AspectPlugin> plugins = router.methodPlugins(advice.getLoader(), find);

        if (plugins == null || plugins.isEmpty()) {
            LOGGER.error("no plugin for this method was found, {}", find);
            return;
        }

        InvokeEvent event = (InvokeEvent) advice.attachment();
        if (event == null) {
            LOGGER.error("the attachment could not be found in the event.");
            return;
        }

        try {
            adviceHandler.throwAdvice(plugins, event, advice.getThrowable());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Copies the call's loader, target, arguments and names into a new event; the id joins the
     * invoke and process ids, so invoke 12 in process 7 gives "12:7".
     */
    private InvokeEvent createInvokeEvent(Advice advice) {
        InvokeEvent invokeEvent = new InvokeEvent();
        invokeEvent.setId(advice.getInvokeId() + ":" + advice.getProcessId());
        invokeEvent.setClassLoader(advice.getLoader());
        invokeEvent.setTarget(advice.getTarget());
        invokeEvent.setMethodArgs(advice.getParameterArray());
        invokeEvent.setClassName(advice.getClassName());
        invokeEvent.setMethodName(advice.getMethodName());
        JavaMethod javaMethod = new JavaMethod();
        // Constructors and methods go into separate JavaMethod fields; any behavior that is not a
        // constructor is cast to Method.
        if (advice.getBehavior() instanceof Behavior.ConstructorImpl) {
            javaMethod.setConstructor((Constructor) advice.getBehavior().getTarget());
        } else {
            javaMethod.setMethod((Method)advice.getBehavior().getTarget());
        }
        invokeEvent.setJavaMethod(javaMethod);
        return invokeEvent;
    }

}
