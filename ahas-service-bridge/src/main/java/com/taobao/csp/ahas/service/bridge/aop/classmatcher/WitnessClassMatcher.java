package com.taobao.csp.ahas.service.bridge.aop.classmatcher;

import com.taobao.csp.ahas.service.bridge.aop.ClassInfo;

/**
 * Matches by whether a witness class can be seen from the loader of the class being looked at,
 * which tells library versions apart (e.g. "org.apache.kafka.clients.ApiVersions" exists from
 * kafka-clients 0.11 on). The witness is looked up as a resource, so it is not loaded.
 */
public class WitnessClassMatcher implements ClassMatcher {

    /**
     * Matches only when the witness class is absent.
     */
    public static final int ABSENT = 0;

    /**
     * Matches only when the witness class is present.
     */
    public static final int PRESENT = 1;

    private final String witnessResource;

    private final int mode;

    /**
     * @param witnessClassName Java class name of the witness
     * @param mode             {@link #PRESENT} or {@link #ABSENT}
     */
    public WitnessClassMatcher(String witnessClassName, int mode) {
        if (mode != PRESENT && mode != ABSENT) {
            throw new IllegalArgumentException("unknown witness mode: " + mode);
        }
        this.witnessResource = witnessClassName.replace('.', '/') + ".class";
        this.mode = mode;
    }

    @Override
    public boolean isMatched(String className, ClassInfo classInfo) {
        ClassLoader loader = classInfo == null ? null : classInfo.getClassLoader();
        boolean present = loader == null
            ? ClassLoader.getSystemResource(witnessResource) != null
            : loader.getResource(witnessResource) != null;
        return present == (mode == PRESENT);
    }
}
