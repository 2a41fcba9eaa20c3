package com.taobao.csp.ahas.service.bridge.aop.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Switches a plugin class on or off through system properties, evaluated by
 * {@link com.taobao.csp.ahas.service.bridge.aop.AhasPluginUtils#shouldEnablePlugin(Class)}.
 * <p>
 * The plugin is on when every property in {@link #value()} is "true" (a missing one counts as
 * {@link #matchIfMissing()}), and its {@link #group()} property, if named, is not set to anything
 * but "true".
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnableOnProperty {

    /**
     * Names of the system properties that switch the plugin.
     */
    String[] value();

    /**
     * Name of the system property that switches a whole group of plugins; a missing group property
     * leaves the group on. Empty for no group.
     */
    String group() default "";

    /**
     * Whether a missing property counts as "true".
     */
    boolean matchIfMissing() default false;
}
