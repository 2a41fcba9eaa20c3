/*
 * Converts between Java type names and JVM descriptors, giving the parameter part "(…)" with no
 * return type. Both routes give the same string for the same method, either cutting it from a full
 * method descriptor or building it from Java names one type at a time.
 */
package com.taobao.csp.ahas.module.bytecode;

/**
 * JVM method and type descriptors.
 */
public class Descriptor {

    /**
     * The parameter part of a method descriptor: "(Ljava/lang/String;I)V" gives "(Ljava/lang/String;I)".
     */
    public static String getParameterDescriptor(String methodDesc) {
        // Without a ')' the input is returned whole.
        int end = methodDesc.indexOf(')');
        return end < 0 ? methodDesc : methodDesc.substring(0, end + 1);
    }

    /**
     * The parameter descriptor of Java type names: {"java.lang.String", "int[]"} gives
     * "(Ljava/lang/String;[I)".
     */
    public static String getParameterDescriptor(String[] javaTypeNames) {
        // A null or empty array gives "()", the same as a "()V" descriptor cut at its ')'.
        StringBuilder desc = new StringBuilder("(");
        if (javaTypeNames != null) {
            for (String name : javaTypeNames) {
                desc.append(getTypeDescriptor(name));
            }
        }
        return desc.append(')').toString();
    }

    /**
     * Each trailing "[]" adds one '['; for example "java.util.Map$Entry[][]" gives "[[" and then
     * "Ljava/util/Map$Entry;".
     */
    private static String getTypeDescriptor(String javaTypeName) {
        String name = javaTypeName;
        StringBuilder desc = new StringBuilder();
        while (name.endsWith("[]")) {
            desc.append('[');
            name = name.substring(0, name.length() - 2);
        }
        // The JVM's one-letter codes for primitives; for example "long[]" gives "[J".
        if ("int".equals(name)) {
            desc.append('I');
        } else if ("long".equals(name)) {
            desc.append('J');
        } else if ("boolean".equals(name)) {
            desc.append('Z');
        } else if ("byte".equals(name)) {
            desc.append('B');
        } else if ("char".equals(name)) {
            desc.append('C');
        } else if ("short".equals(name)) {
            desc.append('S');
        } else if ("float".equals(name)) {
            desc.append('F');
        } else if ("double".equals(name)) {
            desc.append('D');
        } else if ("void".equals(name)) {
            desc.append('V');
        } else if (name.startsWith("[")) {
            // already in descriptor form, as Class.getName() gives arrays
            desc.append(name.replace('.', '/'));
        } else {
            // Any other name is a class: its dots become slashes inside L…;, so "java.lang.String"
            // gives "Ljava/lang/String;".
            desc.append('L').append(name.replace('.', '/')).append(';');
        }
        return desc.toString();
    }
}
