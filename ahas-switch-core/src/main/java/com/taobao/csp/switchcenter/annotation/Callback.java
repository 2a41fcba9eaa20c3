package com.taobao.csp.switchcenter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the SwitchCallback class that is run after the annotated switch field got a new value. The
 * class is given by name and loaded through the loader of the declaring class, so it may live in a
 * jar that this one does not depend on.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Callback {

    String value();
}
