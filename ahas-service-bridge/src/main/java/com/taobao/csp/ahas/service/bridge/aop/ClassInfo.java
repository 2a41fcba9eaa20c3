package com.taobao.csp.ahas.service.bridge.aop;

/**
 * What the sandbox knows of a class when it asks whether to weave it. Names are Java class names
 * (e.g. "java.lang.String", nested classes as "a.b.Outer$Inner").
 */
public class ClassInfo {

    private final int access;
    private final String className;
    private final String superClassName;
    private final String[] interfaceNames;
    private final String[] annotationNames;
    private final ClassLoader classLoader;

    public ClassInfo(int access, String className, String superClassName, String[] interfaceNames,
                     String[] annotationNames, ClassLoader classLoader) {
        this.access = access;
        this.className = className;
        this.superClassName = superClassName;
        this.interfaceNames = interfaceNames;
        this.annotationNames = annotationNames;
        this.classLoader = classLoader;
    }

    public int getAccess() {
        return access;
    }

    public String getClassName() {
        return className;
    }

    public String getSuperClassName() {
        return superClassName;
    }

    public String[] getInterfaceNames() {
        return interfaceNames;
    }

    public String[] getAnnotationNames() {
        return annotationNames;
    }

    /**
     * @return the loader defining the class, null for the bootstrap loader
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
