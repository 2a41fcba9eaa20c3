/*
 * Marks a class for SwitchManager initialization at startup. Runtime retention allows reflective
 * lookup, and @Component makes it a bean.
 */
package com.alibaba.csp.ahas.switchcenter.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface Switch {

    /** 哪个应用的开关，保持默认值时使用启动时解析出的应用名 */
    String appName() default "default_appName";
}
