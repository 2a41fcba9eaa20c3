package com.alibaba.boot.hsf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the HSF boot starter's provider marker (not on Maven Central): marks an HSF service
 * implementation class. Carries no attributes; nothing here publishes a service.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HSFProvider {
}
