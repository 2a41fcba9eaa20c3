package com.taobao.csp.switchcenter.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Priority of an SPI implementation: the lower the value, the higher the priority.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SpiOrder {

    int LOWEST_PRECEDENCE = Integer.MAX_VALUE;

    int value() default LOWEST_PRECEDENCE;
}
