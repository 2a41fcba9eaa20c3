/*
 * Method annotation carrying @SentinelResource as a meta-annotation, so Spring's merged-annotation
 * lookup treats a method marked with it as a Sentinel resource and copies each aliased attribute
 * onto SentinelResource. The defaults written here apply when an attribute is left out, for
 * instance an outbound entry type and tracing of every Throwable.
 */
package com.garneno.jk.center.common.sentinel.annotation;

import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.annotation.SentinelResource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@SentinelResource
public @interface SentinelResourceExt {
    @AliasFor(annotation = SentinelResource.class)
    String value() default "";

    @AliasFor(annotation = SentinelResource.class)
    EntryType entryType() default EntryType.OUT;

    @AliasFor(annotation = SentinelResource.class)
    int resourceType() default 0;

    @AliasFor(annotation = SentinelResource.class)
    String blockHandler() default "";

    @AliasFor(annotation = SentinelResource.class)
    Class<?>[] blockHandlerClass() default {};

    @AliasFor(annotation = SentinelResource.class)
    String fallback() default "";

    @AliasFor(annotation = SentinelResource.class)
    String defaultFallback() default "";

    @AliasFor(annotation = SentinelResource.class)
    Class<?>[] fallbackClass() default {};

    @AliasFor(annotation = SentinelResource.class)
    Class<? extends Throwable>[] exceptionsToTrace() default {Throwable.class};

    @AliasFor(annotation = SentinelResource.class)
    Class<? extends Throwable>[] exceptionsToIgnore() default {};

    /**
     * Has no alias, so the SentinelResource view never sees it; only code reading
     * SentinelResourceExt itself can use it.
     */
    String defaultBlockHandler() default "";
}
