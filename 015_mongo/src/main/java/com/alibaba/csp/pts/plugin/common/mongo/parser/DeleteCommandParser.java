/*
 * Describes delete calls whose argument 0 is a MongoNamespace, labelling them "delete
 * db.collection" and reporting that namespace's database, with "?" placeholders when argument 0 is
 * not a namespace.
 */
package com.alibaba.csp.pts.plugin.common.mongo.parser;

public class DeleteCommandParser extends BaseCommandParser {

    public static final DeleteCommandParser INSTANCE = new DeleteCommandParser();

    @Override
    public String getCommand() {
        return "delete";
    }

    @Override
    public String getRpcApi(String className, String methodName, Object[] methodArgs) {
        return getRpcApiFromNamespace("delete", methodArgs, 0);
    }

    @Override
    public String getDatabase(String className, String methodName, Object[] methodArgs) {
        return getDatabaseFromNamespace(methodArgs, 0);
    }
}
