/*
 * Finds Spring beans whose class carries the ConfigurationProperties annotation and passes each
 * one's name and class to SwitchManager and SwitchObserverManager. beforeAdvice does one of two
 * things. On a setApplicationContext call it stores the class loader and context in instance
 * fields. Otherwise it filters the bean by name prefix and annotation, and for a bean that passes
 * it puts the bean name, class and a true flag in three thread-locals. afterAdvice reads those
 * values, registers the bean only if the returned object's class matches, and clears them;
 * throwAdvice clears them too. Registration uses the class loader and context from the last
 * setApplicationContext call, so both are null if no such call came first.
 */
package com.alibaba.csp.sentinel.plugin.spring.switchstater;

import com.alibaba.csp.sentinel.util.AppNameUtil;
import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.sentinel.agent.SentinelAgentGlobalContext;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.aop.plugin.SentinelBeforeEnhancerAdapter;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.switchcenter.agent.SwitchObserverManager;
import com.taobao.csp.switchcenter.core.SwitchManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpringPropertySwitchEnhancer extends SentinelBeforeEnhancerAdapter {
    private static final Logger LOGGER = LoggerInit.LOGGER;
    /**
     * Set on each setApplicationContext call and shared by all threads, unlike the thread-locals
     * below; afterAdvice passes both to initSpringProperties.
     */
    private ClassLoader classLoader;
    private Object context;

    /**
     * Per-thread hand-off from beforeAdvice to the afterAdvice or throwAdvice that follows on the
     * same thread, so beans on different threads do not mix.
     */
    private final ThreadLocal<String> beanNameThreadLocal = new ThreadLocal<String>();
    private final ThreadLocal<Class<?>> beanClassThreadLocal = new ThreadLocal<Class<?>>();
    private final ThreadLocal<Boolean> needRegisterThreadLocal = new ThreadLocal<Boolean>();

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        // Only beans that passed every filter in beforeAdvice have this set to true; any other
        // call, also one for another bean created while this one is bound, returns here without
        // touching the switch manager.
        Boolean needRegister = needRegisterThreadLocal.get();
        // The class test is exact: if beforeAdvice stored class A, a returned object of a subclass
        // of A fails the != check and nothing is registered.
        if (needRegister == null || !needRegister || returnValue == null || returnValue.getClass() != beanClassThreadLocal.get()) {
            return;
        }

        try {
            String beanName = beanNameThreadLocal.get();
            Class<?> beanClass = beanClassThreadLocal.get();
            String appName = AppNameUtil.getAppName();
            // The map holds one entry keyed by bean name; its values are read after
            // initSpringProperties returns and become the class array for updateSwitchPersistence.
            Map<String, Class<?>> springPropertiesClasses = new HashMap<>();
            springPropertiesClasses.put(beanName, beanClass);
            SwitchManager.initSpringProperties(appName, classLoader, context, springPropertiesClasses);
            List<Class<?>> springs = new ArrayList<>(springPropertiesClasses.size());
            springs.addAll(springPropertiesClasses.values());
            Class<?>[] noDupClassesArray = springs.toArray(new Class[0]);
            SwitchObserverManager.updateSwitchPersistence(appName, noDupClassesArray);
        } catch (Throwable e) {
            LOGGER.warn("[SpringPropertySwitchEnhancer] failed to enhance spring properties with exception: {} {}",
                    e.getMessage(), e.getCause());
        } finally {
            // Removing all three in finally means that even a failed registration leaves nothing
            // for the next bean handled on this thread.
            beanNameThreadLocal.remove();
            beanClassThreadLocal.remove();
            needRegisterThreadLocal.remove();
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable t) throws Exception {
        String beanName = beanNameThreadLocal.get();
        if (beanName != null) {
            beanNameThreadLocal.remove();
        }
        Class<?> beanClass = beanClassThreadLocal.get();
        if (beanClass != null) {
            beanClassThreadLocal.remove();
        }
        Boolean needRegister = needRegisterThreadLocal.get();
        if (needRegister != null) {
            needRegisterThreadLocal.remove();
        }
    }

    @Override
    public void beforeAdvice(ClassLoader classLoader, Object target, Method method, Object[] methodArguments) throws Exception {
        try {
            // The match is on the text of the generic signature, so any intercepted method whose
            // signature contains this name takes this branch, and its first argument is taken as
            // the context.
            if (method.toGenericString().contains("setApplicationContext")) {
                this.classLoader = classLoader;
                this.context = methodArguments[0];
                SentinelAgentGlobalContext.setSpringContext(methodArguments[0]);
                SentinelAgentGlobalContext.setSpringClassLoader(classLoader);
                return;
            }
            // For postProcessBeforeInitialization, argument 0 is the bean and argument 1 is its
            // name.
            String beanName = (String) methodArguments[1];
            // A bean whose name starts with any listed prefix is skipped, e.g.
            // "org.apache.dubbo.config" returns here and nothing is set.
            if (beanName.startsWith("spring.resources-org.springframework.boot.autoconfigure")
                    || beanName.startsWith("spring.servlet.multipart-org.springframework.boot.autoconfigure")
                    || beanName.startsWith("server-org.springframework.boot.autoconfigure")
                    || beanName.startsWith("org.springframework.boot.autoconfigure")
                    || beanName.startsWith("org.springframework.cloud")
                    || beanName.startsWith("org.apache.dubbo")
                    || beanName.startsWith("spring.cloud.config")
                    || beanName.startsWith("spring.http-org.springframework.boot.autoconfigure")
                    || beanName.startsWith("spring.task.execution-org.springframework.boot.autoconfigure")
                    || beanName.startsWith("spring.jackson-org.springframework.boot.autoconfigure")
                    || beanName.startsWith("spring.info-org.springframework.boot.autoconfigure")
                    || beanName.startsWith("spring.task.scheduling-org.springframework.boot.autoconfigure")
                    || beanName.startsWith("spring.lifecycle-org.springframework.boot.autoconfigure")
                    || beanName.startsWith("spring.mvc-org.springframework.boot.autoconfigure")
                    ) {
                return;
            }
            Object bean = methodArguments[0];
            Class<?> beanClass = bean.getClass();
            Annotation[] annotations = beanClass.getAnnotations();
            // Checks the text of the class's annotations, inherited ones included, so no
            // annotation type has to be loaded to compare.
            if (!Arrays.toString(annotations).contains("org.springframework.boot.context.properties.ConfigurationProperties")) {
                return;
            }
            beanNameThreadLocal.set(beanName);
            beanClassThreadLocal.set(beanClass);
            needRegisterThreadLocal.set(true);
        } catch (Throwable e) {
            LOGGER.warn("[SpringPropertySwitchEnhancer] failed to filter spring properties with exception: {} {}",
                    e.getMessage(), e.getCause());
        }
    }
}
