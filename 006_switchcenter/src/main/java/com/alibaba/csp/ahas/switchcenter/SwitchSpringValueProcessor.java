/*
 * Bean post-processor that registers individual beans with SwitchManager before they are
 * initialized. A bean is registered when one of its own declared fields carries @Value, or when
 * its class carries @ConfigurationProperties. setApplicationContext captures the context,
 * environment and app name. When that environment is unavailable, every bean passes through
 * untouched. The whole processor is also disabled when the agent plugin property is set to
 * anything other than "false". Beans from the switch center, Sentinel, Spring, Jackson and related
 * frameworks are excluded by substring matching on the bean name and class name.
 */
package com.alibaba.csp.ahas.switchcenter;

import com.taobao.csp.switchcenter.core.SwitchManager;
import com.taobao.csp.switchcenter.util.SwitchUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.ConfigurableEnvironment;

public class SwitchSpringValueProcessor implements BeanPostProcessor, ApplicationContextAware, Ordered {

    private String appName;
    private ApplicationContext applicationContext;
    private ConfigurableEnvironment environment;

    /**
     * Read once at class load. An unset property defaults to "false", giving false and active
     * processing. Any other value, such as "true", turns processing off.
     */
    static final boolean PLUGIN_SWITCH = !"false".equals(System.getProperty("ahas.switch.agent.plugin.group.enabled", "false"));

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (PLUGIN_SWITCH) return bean;

        // Null in plugin mode or when the environment is not a ConfigurableEnvironment.
        if (environment == null) {
            return bean;
        }
        Class<?> beanClass = bean.getClass();
        // Class.toString yields "class " plus the qualified name, and the substring checks below
        // still match within it.
        String beanClassString = bean.getClass().toString();

        if (shouldExcludeBeanClass(beanName, beanClassString)) {
            return bean;
        }

        // getDeclaredFields covers only this class, so @Value fields declared in superclasses are
        // not seen.
        Field[] fields = beanClass.getDeclaredFields();
        if (hasSpringValueAnnotation(fields)) {
            // Each matching bean gets its own single-entry map. A bean with both @Value fields and
            // @ConfigurationProperties triggers both SwitchManager calls.
            Map<String, Class<?>> springClasses = new HashMap<String, Class<?>>();
            springClasses.put(beanName, beanClass);
            SwitchManager.initSpring(appName, this.getClass().getClassLoader(), applicationContext, springClasses);
        }

        // 初始化 @ConfigurationProperties
        ConfigurationProperties annotation = AnnotationUtils
                .findAnnotation(beanClass, ConfigurationProperties.class);
        if (annotation != null) {
            Map<String, Class<?>> springPropertiesClasses = new HashMap<String, Class<?>>();
            springPropertiesClasses.put(beanName, beanClass);
            SwitchManager.initSpringProperties(appName, this.getClass().getClassLoader(), applicationContext, springPropertiesClasses);
        }

        return bean;
    }

    private boolean hasSpringValueAnnotation(Field[] fields) {
        if (fields == null || fields.length == 0)  return false;
        for (Field field: fields) {
            // Only a @Value placed directly on the field counts.
            Value annotation = field.getAnnotation(Value.class);
            if (annotation != null) return true;
        }
        return false;
    }

    /**
     * A match in either the name or the class string excludes the bean. A bean "orderService" of
     * class com.example.OrderService passes, but any bean whose class lies under
     * org.springframework is skipped.
     */
    private boolean shouldExcludeBeanClass(String beanName, String beanClassString) {
        return beanName.contains("org.springframework.boot.autoconfigure")
                || beanName.contains("com.alibaba.csp.ahas.switchcenter")
                || beanName.contains("com.alibaba.boot.sentinel")
                || beanName.contains("com.alibaba.csp.ahas.sentinel")
                || beanName.contains("com.taobao.csp.switchcenter")
                || beanClassString.contains("org.springframework.boot.autoconfigure")
                || beanClassString.contains("com.alibaba.csp.ahas.switchcenter")
                || beanClassString.contains("com.alibaba.boot.sentinel")
                || beanClassString.contains("com.alibaba.csp.ahas.sentinel")
                || beanClassString.contains("com.taobao.csp.switchcenter")

                || beanName.contains("spring.cloud.config")
                || beanName.contains("spring.gson.")
                || beanName.contains("com.fasterxml.jackson")
                || beanName.contains("org.springframework")
                || beanName.contains("encrypt.")
                || beanName.contains("spring.cloud.")
                || beanName.contains("com.alibaba.cloud.")
                || beanName.contains("ribbon.eager-load.")
                || beanName.contains("ribbon.")

                || beanClassString.contains("org.springframework.cloud")
                || beanClassString.contains("spring.cloud.config")
                || beanClassString.contains("spring.gson.")
                || beanClassString.contains("com.fasterxml.jackson")
                || beanClassString.contains("org.springframework")
                || beanClassString.contains("encrypt.")
                || beanClassString.contains("spring.cloud.")
                || beanClassString.contains("com.alibaba.cloud.")
                || beanClassString.contains("ribbon.eager-load.")
                || beanClassString.contains("ribbon.");
    }

    @Override
    public int getOrder() {
        // Runs after all ordered and priority-ordered processors, so other processors have already
        // handled the bean.
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Leaving environment null makes postProcessBeforeInitialization return every bean
        // unchanged.
        if (PLUGIN_SWITCH) {
            this.environment  = null;
            return;
        }
        this.applicationContext = applicationContext;
        if (applicationContext.getEnvironment() instanceof ConfigurableEnvironment) {
            this.environment = (ConfigurableEnvironment) applicationContext.getEnvironment();
        }

        // 初始化AppName
        appName = SwitchUtil.getAppName();
        if (appName == null) {
            appName = this.applicationContext.getEnvironment().getProperty("project.name");
        }
    }
}
