/*
 * Spring auto-configuration, active unless ahas.switch.enabled is set to false, that connects the
 * switch center to the application context. It runs as a highest-priority processor.
 * setApplicationContext copies the app name, namespace and license from the environment into
 * system properties and keeps the app name. postProcessBeanFactory reads that name, so it depends
 * on setApplicationContext having run first. It loads the class of every bean definition and
 * initializes SwitchManager with each one annotated with @Switch. After each bean is initialized,
 * postProcessAfterInitialization adds beans annotated with @SwitchListener as SwitchManager
 * listeners.
 */
package com.alibaba.csp.ahas.switchcenter;

import com.alibaba.csp.ahas.switchcenter.anotation.Switch;
import com.alibaba.csp.ahas.switchcenter.anotation.SwitchListener;
import com.taobao.csp.switchcenter.core.Listener;
import com.taobao.csp.switchcenter.core.SwitchManager;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.switchcenter.util.SwitchUtil;

import java.util.Iterator;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnProperty(name = {"ahas.switch.enabled"}, matchIfMissing = true)
public class SwitchAutoConfiguration implements BeanPostProcessor, BeanFactoryPostProcessor, ApplicationContextAware, PriorityOrdered {

    // Each key is both read from the Spring environment and written back as a system property of
    // the same name.
    private final String appNamePropertyKey = "project.name";
    private final String namespacePropertyKey = "ahas.namespace";
    private final String licensePropertyKey = "ahas.license";

    // The default app for @Switch classes. It stays null when neither the environment nor
    // SwitchUtil supplies a name.
    private String appName;
    private ApplicationContext applicationContext;

    // The bean is created only when ahas.switch.spring.enabled is exactly "true", so a missing
    // property means no bean. It is also skipped if a bean of this type already exists.
    @ConditionalOnMissingBean
    @ConditionalOnExpression("#{'true'.equals(environment['ahas.switch.spring.enabled'])}")
    @Bean
    public SwitchSpringValueProcessor switchSpringValueProcessor() {
        return new SwitchSpringValueProcessor();
    }

    // 将@Switch注解的用户类，在spring启动阶段，推动到SwitchManager
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // 获取 @Switch注解的用户类
        Iterator<String> iterator = beanFactory.getBeanNamesIterator();
        while (iterator.hasNext()) {
            String beanName = iterator.next();
            BeanDefinition beanDefinition;
            try {
                // getBeanNamesIterator can also yield names of manually registered singletons that
                // have no definition. Those names throw here and are skipped.
                beanDefinition = beanFactory.getBeanDefinition(beanName);
            } catch (NoSuchBeanDefinitionException ignore) {
                continue;
            }
            String beanClassName = beanDefinition.getBeanClassName();

            // A definition without a class name has no class to load, so it cannot carry @Switch.
            if (StringUtils.isEmpty(beanClassName)) continue;

            try {
                // 获取类
                Class<?> beanClass = Class.forName(beanClassName);
                // findAnnotation also searches superclasses, interfaces and meta-annotations, so
                // indirect @Switch usage is found too.
                Switch switchAnnotation = AnnotationUtils.findAnnotation(beanClass, Switch.class);
                if (switchAnnotation == null) continue;

                String appName = this.appName;
                // "default_appName" means the attribute was left at its default. @Switch(appName =
                // "order") registers under "order". A plain @Switch with a resolved name "shop"
                // registers under "shop".
                if (!switchAnnotation.appName().equals("default_appName")) {
                    appName = switchAnnotation.appName();
                }

                // With no name at all, the single-argument init is used.
                if (StringUtils.isEmpty(appName)) {
                    SwitchManager.init(beanClass);
                } else {
                    SwitchManager.init(appName, beanClass);
                }
            } catch (ClassNotFoundException e) {
                SwitchRecordLog.warn("[SwitchCenter starter] pure switch beanClass {0}, not found", beanClassName);
            } catch (Throwable e) {
                SwitchRecordLog.warn("[SwitchCenter starter] " + beanClassName + " init switch failed", new Object[]{e});
            }

        }
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    // 扫描 @SwitchListener 注解
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Uses the target class so the annotation is found even when the bean is an AOP proxy.
        Class<?> beanClass = AopUtils.getTargetClass(bean);
        SwitchListener listener = AnnotationUtils
                .findAnnotation(beanClass, SwitchListener.class);
        if (listener != null) {
            if (!(bean instanceof Listener)) {
                // Throwing here fails creation of the misconfigured bean and so aborts context
                // startup.
                throw new IllegalArgumentException(AopUtils.getTargetClass(bean).getName() + " not a instance of " + Listener.class.getName());
            }
            // Registration happens after initialization, so a listener is added only once it is
            // fully set up.
            SwitchManager.addListener((Listener) bean);
        }
        return bean;
    }

    /**
     * 抽取出开关中心需要的属性，并写入系统属性
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;


        // 初始化AppName
        appName = this.applicationContext.getEnvironment().getProperty(appNamePropertyKey);
        // Environment first, then SwitchUtil as the fallback. SwitchSpringValueProcessor uses the
        // opposite order.
        if (appName == null) {
            appName = SwitchUtil.getAppName();
        }
        // System.setProperty rejects a null value, so every property write is guarded.
        if (appName != null) {
            System.setProperty(appNamePropertyKey, appName);
        }

        // 初始化Namespace
        String namespace = this.applicationContext.getEnvironment().getProperty(namespacePropertyKey);
        if (namespace != null) {
            System.setProperty(namespacePropertyKey, namespace);
        }

        // 初始化License
        String license = this.applicationContext.getEnvironment().getProperty(licensePropertyKey);
        if (license != null) {
            System.setProperty(licensePropertyKey, license);
        }
    }

    @Override
    public int getOrder() {
        // Together with PriorityOrdered, this places the processor ahead of ordinary Ordered and
        // unordered post-processors.
        return Ordered.HIGHEST_PRECEDENCE;
    }

}
