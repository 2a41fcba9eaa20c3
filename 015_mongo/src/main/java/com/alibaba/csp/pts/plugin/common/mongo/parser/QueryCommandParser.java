/*
 * Describes query calls whose argument 0 is a MongoNamespace; the command name is "query", but the
 * API label reads "find db.collection", with "?" placeholders when argument 0 is not a namespace.
 */
package com.alibaba.csp.pts.plugin.common.mongo.parser;

public class QueryCommandParser extends BaseCommandParser {

    public static final QueryCommandParser INSTANCE = new QueryCommandParser();

    @Override
    public String getCommand() {
        return "query";
    }

    @Override
    public String getRpcApi(String className, String methodName, Object[] methodArgs) {
        return getRpcApiFromNamespace("find", methodArgs, 0);
    }

    @Override
    public String getDatabase(String className, String methodName, Object[] methodArgs) {
        return getDatabaseFromNamespace(methodArgs, 0);
    }
}
