/*
 * Handles the delete command by reading the database and collection from a MongoNamespace expected
 * as argument 0, using the base helpers; one shared instance is exposed.
 */
package com.alibaba.csp.pts.plugin.router.mongodb.v3x.parser;

/**
 * CommandParser for "delete" command
 */
public class DeleteCommandParser extends BaseCommandParser {
    public final static DeleteCommandParser INSTANCE = new DeleteCommandParser();

    @Override
    public String getCommand() {
        return "delete";
    }

    @Override
    public String getDatabase(Object[] methodArgs) {
        return getDatabaseFromNamespace(methodArgs, 0);
    }

    @Override
    public String getCollection(Object[] methodArgs) {
        return getCollectionFromNamespace(methodArgs, 0);
    }

    @Override
    public void updateDatabase(Object[] methodArgs, String newDatabase) {
        // Throws PtsBlockException when argument 0 is not a namespace, unlike the getters, which
        // return null.
        updateDatabaseToNamespace(methodArgs, 0, newDatabase);
    }
}
