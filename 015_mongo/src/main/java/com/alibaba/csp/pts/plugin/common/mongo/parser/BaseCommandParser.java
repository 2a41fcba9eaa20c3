/*
 * Gives command parsers shared helpers. They read a MongoNamespace from a chosen argument position
 * to build "command database.collection" labels and database names, with "?" placeholders when no
 * namespace is found. A default parameter rendering joins every argument's string form inside
 * brackets.
 */
package com.alibaba.csp.pts.plugin.common.mongo.parser;

import com.mongodb.MongoNamespace;

public abstract class BaseCommandParser implements CommandParser {

    protected String getRpcApiFromNamespace(String command, Object[] methodArgs, int index) {
        StringBuilder builder = new StringBuilder();
        builder.append(command).append(" ");
        MongoNamespace namespace = parseNamespace(methodArgs, index);
        if (namespace == null) {
            // Example: a delete call without a namespace argument is labelled "delete ?.?".
            builder.append("?.?");
        } else {
            builder.append(namespace.getDatabaseName()).append(".").append(namespace.getCollectionName());
        }
        return builder.toString();
    }

    protected String getDatabaseFromNamespace(Object[] methodArgs, int index) {
        MongoNamespace namespace = parseNamespace(methodArgs, index);
        if (namespace == null) {
            return "?";
        } else {
            return namespace.getDatabaseName();
        }
    }

    private MongoNamespace parseNamespace(Object[] methodArgs, int index) {
        // A null array, an empty array or a position past the end yields null, which the callers
        // turn into placeholders.
        if (methodArgs == null || methodArgs.length == 0 || index > methodArgs.length - 1) {
            return null;
        }

        // An argument of any other type at that position also yields null.
        if (!MongoNamespace.class.isAssignableFrom(methodArgs[index].getClass())) {
            return null;
        }

        return (MongoNamespace) methodArgs[index];
    }

    @Override
    public String getRpcParam(String className, String methodName, Object[] methodArgs) {
        if (methodArgs == null || methodArgs.length == 0) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        // Example: arguments {a, b} render as "[a, b]", and a null element prints as "null".
        for (int i = 0; i < methodArgs.length; i++) {
            builder.append(methodArgs[i]);
            if (i != methodArgs.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
