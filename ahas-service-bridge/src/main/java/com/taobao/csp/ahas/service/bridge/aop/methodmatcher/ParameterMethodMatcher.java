package com.taobao.csp.ahas.service.bridge.aop.methodmatcher;

import com.taobao.csp.ahas.service.bridge.aop.MethodInfo;

/**
 * Matches methods by their parameter types, given as Java class names ("int", "byte[]",
 * "java.lang.Object[]", nested classes as "a.b.Outer$Inner").
 */
public class ParameterMethodMatcher implements MethodMatcher {

    /**
     * The parameters are exactly the given types; null or an empty array means no parameters.
     */
    public static final int EXACT = 0;

    /**
     * The parameters start with the given types; more may follow.
     */
    public static final int PREFIX = 1;

    /**
     * The given types appear among the parameters in the given order, at any position.
     */
    public static final int CONTAINS = 2;

    private final String[] parameterTypes;

    private final int mode;

    /**
     * @param parameterTypes the parameter type names, null for none
     * @param mode           {@link #EXACT}, {@link #PREFIX} or {@link #CONTAINS}
     */
    public ParameterMethodMatcher(String[] parameterTypes, int mode) {
        if (mode != EXACT && mode != PREFIX && mode != CONTAINS) {
            throw new IllegalArgumentException("unknown parameter match mode: " + mode);
        }
        this.parameterTypes = parameterTypes == null ? new String[0] : parameterTypes.clone();
        this.mode = mode;
    }

    @Override
    public boolean isMatched(String methodName, MethodInfo methodInfo) {
        String[] actual = methodInfo.getParameterTypes();
        switch (mode) {
            case EXACT:
                return actual.length == parameterTypes.length && startsWith(actual);
            case PREFIX:
                return actual.length >= parameterTypes.length && startsWith(actual);
            default:
                return containsInOrder(actual);
        }
    }

    private boolean startsWith(String[] actual) {
        for (int i = 0; i < parameterTypes.length; i++) {
            if (!parameterTypes[i].equals(actual[i])) {
                return false;
            }
        }
        return true;
    }

    private boolean containsInOrder(String[] actual) {
        int found = 0;
        for (int i = 0; i < actual.length && found < parameterTypes.length; i++) {
            if (parameterTypes[found].equals(actual[i])) {
                found++;
            }
        }
        return found == parameterTypes.length;
    }
}
