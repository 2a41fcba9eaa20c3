/*
 * Marks a bean to be added as a SwitchManager listener; it must implement Listener, otherwise
 * startup fails.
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
public @interface SwitchListener {

}
