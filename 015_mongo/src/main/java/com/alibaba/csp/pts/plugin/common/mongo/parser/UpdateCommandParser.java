/*
 * Describes update calls whose argument 0 is a MongoNamespace, labelling them "update
 * db.collection" and reporting that namespace's database, with "?" placeholders when argument 0 is
 * not a namespace.
 */
package com.alibaba.csp.pts.plugin.common.mongo.parser;

public class UpdateCommandParser extends BaseCommandParser {

    public static final UpdateCommandParser INSTANCE = new UpdateCommandParser();
    @Override
    public String getCommand() {
        return "update";
    }

    @Override
    public String getRpcApi(String className, String methodName, Object[] methodArgs) {
        return getRpcApiFromNamespace("update", methodArgs, 0);
    }

    @Override
    public String getDatabase(String className, String methodName, Object[] methodArgs) {
        return getDatabaseFromNamespace(methodArgs, 0);
    }

}
