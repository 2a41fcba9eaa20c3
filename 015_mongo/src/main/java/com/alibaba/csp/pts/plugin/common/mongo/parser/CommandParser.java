/*
 * Contract for turning an intercepted Mongo call's class, method name and arguments into a command
 * name, an API label, parameter text and a database name.
 */
package com.alibaba.csp.pts.plugin.common.mongo.parser;

public interface CommandParser {

    public static final String UNKNOWN = "<?>";

    public String getCommand();

    public String getRpcApi(String className, String methodName, Object[] methodArgs);

    public String getRpcParam(String className, String methodName, Object[] methodArgs);

    public String getDatabase(String className, String methodName, Object[] methodArgs);
}
