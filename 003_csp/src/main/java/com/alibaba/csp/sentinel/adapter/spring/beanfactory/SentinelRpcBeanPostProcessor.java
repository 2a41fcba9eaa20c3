/*
 * Fills SentinelServiceDiscoveryUtil.methodCache with one entry per RPC interface method, mapping
 * its Sentinel resource name to the method's return type. Spring calls
 * postProcessAfterInitialization for each bean. Depending on which context flag is set, it
 * registers the interface of Dubbo service beans or HSF provider classes. It also registers the
 * declared type of every instance field carrying the matching consumer annotation. The flags
 * default to false and are set through chained setters before beans are processed; with none set,
 * nothing is cached.
 */
package com.alibaba.csp.sentinel.adapter.spring.beanfactory;

import com.alibaba.boot.hsf.annotation.HSFConsumer;
import com.alibaba.boot.hsf.annotation.HSFProvider;
import com.alibaba.csp.sentinel.adapter.spring.beanfactory.tools.SentinelRpcUtils;
import com.alibaba.csp.sentinel.setting.SentinelServiceDiscoveryUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * <p>
 * RPC provider and consumer bean ready and set to method cache pool.
 * <p>
 * For Ali hsf including: collect method resource name keys for provider and consumer.
 */
public class SentinelRpcBeanPostProcessor implements BeanPostProcessor {

    /**
     * Flag to enable dubbo stack context
     */
    private boolean dubboContextEnabled = false;
    /**
     * Selects the org.apache.dubbo classes, while dubboContextEnabled selects the
     * com.alibaba.dubbo ones.
     */
    private boolean apacheDubboContextEnabled = false;


    /**
     * Flag to enable hsf stack context
     */
    private boolean hsfContextEnabled = false;

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {


        // The branches are exclusive and checked in the order Alibaba Dubbo, Apache Dubbo, HSF, so
        // if several flags are true only the first one's annotations are scanned.
        if (beanName != null && isDubboContextEnabled()) {
            // Exact class equality, so a subclass of ServiceBean is not registered by this check.
            if (bean.getClass().equals(com.alibaba.dubbo.config.spring.ServiceBean.class)) {
                com.alibaba.dubbo.config.spring.ServiceBean dubboServiceBean = (com.alibaba.dubbo.config.spring.ServiceBean) bean;
                this.registerMethodCache(dubboServiceBean.getInterfaceClass());
            }

            this.checkConsumerFieldAnnotation(bean, com.alibaba.dubbo.config.annotation.Reference.class);
        } else if (beanName != null && isApacheDubboContextEnabled()) {
            if (bean.getClass().equals(org.apache.dubbo.config.spring.ServiceBean.class)) {
                org.apache.dubbo.config.spring.ServiceBean apacheDubboServiceBean = (org.apache.dubbo.config.spring.ServiceBean) bean;
                this.registerMethodCache(apacheDubboServiceBean.getInterfaceClass());
            }

            this.checkConsumerFieldAnnotation(bean, org.apache.dubbo.config.annotation.Reference.class);
            // DubboReference is only looked up when SentinelRpcUtils reports Dubbo 2.7.6 or later.
            if (SentinelRpcUtils.isDubbo276OrAboveExists()) {
                this.checkConsumerFieldAnnotation(bean, DubboReference.class);
            }
        } else if (beanName != null && isHsfContextEnabled()) {
            for (Annotation annotation : bean.getClass().getAnnotations()) {
                // A class annotated with HSFProvider is itself registered, since its declared
                // methods are the provided ones.
                if (annotation.annotationType().isAssignableFrom(HSFProvider.class)) {
                    this.registerMethodCache(bean.getClass());
                }
            }

            this.checkConsumerFieldAnnotation(bean, HSFConsumer.class);
        }

        return bean;
    }

    /**
     * Walks the fields of the bean's class and its superclasses, registering the declared type of
     * each non-static field annotated with clazz.
     */
    public void checkConsumerFieldAnnotation(final Object bean, final Class clazz) {
        try {
            ReflectionUtils.doWithFields(bean.getClass(), new ReflectionUtils.FieldCallback() {

                @Override
                public void doWith(Field field) throws IllegalArgumentException {
                    Annotation annotation = AnnotationUtils.getAnnotation(field, clazz);
                    if (annotation != null) {
                        // Static fields are skipped, so only instance consumer fields are
                        // registered.
                        if (Modifier.isStatic(field.getModifiers())) {
                            return;
                        }

                        Class fieldType = field.getType();
                        registerMethodCache(fieldType);
                    }
                }
            });
        } catch (NoClassDefFoundError err) {
            // A field type whose class cannot be loaded aborts introspection of this bean as an
            // IllegalStateException.
            throw new IllegalStateException("[SentinelRpcBeanPostProcessor] Failed to introspect object class [", err);
        }
    }

    /**
     * Only methods declared directly on the class are read, so inherited interface methods get no
     * entry. Each put overwrites any earlier entry for the same resource name.
     */
    public void registerMethodCache(Class interfaceClass) {
        Method[] methods = interfaceClass.getDeclaredMethods();
        for (Method each : methods) {
            Type type = each.getGenericReturnType();
            String resourceName = SentinelRpcUtils.getResourceName(interfaceClass, each);
            // A generic return keeps its full form, so List<String> is stored as
            // "java.util.List<java.lang.String>". A plain String return is stored as
            // "java.lang.String", and an int return as "int".
            if (type instanceof ParameterizedType) {
                SentinelServiceDiscoveryUtil.methodCache.put(resourceName, type.toString());
            } else {
                // Any non-parameterized type, including a type variable or generic array, is
                // recorded by its erased return class.
                Class returnType = each.getReturnType();
                SentinelServiceDiscoveryUtil.methodCache.put(resourceName, returnType.getName());
            }
        }
    }

    public boolean isDubboContextEnabled() {
        return dubboContextEnabled;
    }

    /**
     * Returns this, so the three setters can be chained when the processor is configured.
     */
    public SentinelRpcBeanPostProcessor setDubboContextEnabled(boolean dubboContextEnabled) {
        this.dubboContextEnabled = dubboContextEnabled;
        return this;
    }

    public boolean isApacheDubboContextEnabled() {
        return apacheDubboContextEnabled;
    }

    public SentinelRpcBeanPostProcessor setApacheDubboContextEnabled(boolean apacheDubboContextEnabled) {
        this.apacheDubboContextEnabled = apacheDubboContextEnabled;
        return this;
    }

    public boolean isHsfContextEnabled() {
        return hsfContextEnabled;
    }

    public SentinelRpcBeanPostProcessor setHsfContextEnabled(boolean hsfContextEnabled) {
        this.hsfContextEnabled = hsfContextEnabled;
        return this;
    }
}
