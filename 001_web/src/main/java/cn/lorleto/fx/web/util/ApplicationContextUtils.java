/*
 * Keeps the Spring ApplicationContext in a static field so that code without injection can look up
 * beans and register new bean definitions at runtime. Spring must instantiate this class as a bean
 * and call setApplicationContext before any static method is used, otherwise the field is still
 * null.
 */
package cn.lorleto.fx.web.util;

import cn.lorleto.fx.common.exception.internal.impl.SpringBeanFactoryException;

import java.util.Map;

import javax.annotation.Nonnull;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring 工具类.
 */
public class ApplicationContextUtils implements ApplicationContextAware {

    /**
     * Shared by all static methods; it is written only through init.
     */
    private static ApplicationContext applicationContext;

    private static void init(ApplicationContext applicationContext) {
        ApplicationContextUtils.applicationContext = applicationContext;
    }

    @Override
    public void setApplicationContext(@Nonnull ApplicationContext applicationContext) throws BeansException {
        init(applicationContext);
    }

    /**
     * 通过类型获取bean, 存在多个时取第一个
     *
     * @param type bean类型
     * @return bean
     */
    public static <T> T getBean(Class<T> type) {
        // When several beans match, the first name returned by getBeanNamesForType is used instead
        // of failing.
        try {
            return applicationContext.getBean(type);
        } catch (NoUniqueBeanDefinitionException e) {
            String beanName = applicationContext.getBeanNamesForType(type)[0];
            return applicationContext.getBean(beanName, type);
        }
    }

    /**
     * 根据类型和名字获得bean
     *
     * @param beanName bean名
     * @param type     bean类型
     * @return bean
     */
    public static <T> T getBean(String beanName, Class<T> type) {
        return applicationContext.getBean(beanName, type);
    }

    /**
     * 获取特定类型的所有bean
     *
     * @param type bean类型
     * @return map bean
     */
    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        return applicationContext.getBeansOfType(type);
    }

    /**
     * 以编程方式注册Bean
     *
     * @param registerName Bean名称
     * @param clazz        Bean类型
     * @param args         Bean实例化参数
     * @param <T>          Bean类对象
     */
    public static <T> T registerBean(String registerName, Class<T> clazz, Object... args) {
        // Registration with an existing name returns the existing bean if it already has the
        // requested type, and throws SpringBeanFactoryException if it has a different type.
        if (applicationContext.containsBean(registerName)) {
            Object bean = applicationContext.getBean(registerName);
            if (clazz.isInstance(bean)) {
                return (T) bean;
            } else {
                throw new SpringBeanFactoryException("BeanName 重复 " + registerName);
            }
        }
        // 通过BeanDefinitionBuilder创建bean定义
        final BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(clazz);
        // Arguments are passed to the constructor in the given order.
        for (Object arg : args) {
            beanDefinitionBuilder.addConstructorArgValue(arg);
        }
        final AbstractBeanDefinition beanDefinition = beanDefinitionBuilder.getBeanDefinition();
        // 通过BeanDefinitionRegistry注册bean
        final BeanDefinitionRegistry beanFactory = (BeanDefinitionRegistry) applicationContext.getAutowireCapableBeanFactory();
        beanFactory.registerBeanDefinition(registerName, beanDefinition);
        //获取已注册的bean
        return applicationContext.getBean(registerName, clazz);
    }

    /**
     * 以编程方式注册Bean
     *
     * @param registerName         注册Bean名称
     * @param factoryBeanClazz     FactoryBean类名
     * @param factoryMethod        FactoryBean类中的调用构造方法名称
     * @param constructorArgValues Bean实例化参数
     * @param <T>                  Bean类对象
     */
    public static <T> T registerBean(String registerName, String factoryBeanClazz, String factoryMethod, Object... constructorArgValues) {
        // The second argument is used as the name of the bean that holds the factory method, and
        // the varargs become that method's arguments. Unlike the other overload, no check is made
        // for an existing bean with the same name.
        BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition().setFactoryMethodOnBean(factoryMethod, factoryBeanClazz);
        //设置FactoryMethod参数
        for (Object arg : constructorArgValues) {
            beanDefinitionBuilder.addConstructorArgValue(arg);
        }
        final DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
        final AbstractBeanDefinition beanDefinition = beanDefinitionBuilder.getBeanDefinition();
        beanFactory.registerBeanDefinition(registerName, beanDefinition);
        return (T) applicationContext.getBean(registerName);
    }
}
