/*
 * Describes insert calls whose argument 0 is a MongoNamespace, labelling them "insert
 * db.collection" and reporting that namespace's database, with "?" placeholders when argument 0 is
 * not a namespace.
 */
package com.alibaba.csp.pts.plugin.common.mongo.parser;

public class InsertCommandParser extends BaseCommandParser {

    public static final InsertCommandParser INSTANCE = new InsertCommandParser();
    @Override
    public String getCommand() {
        return "insert";
    }

    @Override
    public String getRpcApi(String className, String methodName, Object[] methodArgs) {
        return getRpcApiFromNamespace(getCommand(), methodArgs, 0);
    }

    @Override
    public String getDatabase(String className, String methodName, Object[] methodArgs) {
        return getDatabaseFromNamespace(methodArgs, 0);
    }
}
