package com.taobao.csp.ahas.service.bridge.aop.classmatcher;

import com.taobao.csp.ahas.service.bridge.aop.ClassInfo;

/**
 * Decides which classes a plugin weaves. When the plugin's pointcut includes subclasses, the
 * sandbox also asks with the names of a class's supertypes.
 */
public interface ClassMatcher {

    /**
     * @param className Java class name, e.g. "org.apache.dubbo.common.extension.ExtensionLoader"
     * @param classInfo the class being looked at
     */
    boolean isMatched(String className, ClassInfo classInfo);
}
