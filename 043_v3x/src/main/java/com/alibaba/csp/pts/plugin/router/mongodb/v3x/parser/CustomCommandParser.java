/*
 * Handles generic database commands whose arguments carry the database name as a plain String at
 * position 0 and the command itself as a BsonDocument. The single shared instance reads and
 * replaces that String directly instead of going through a namespace.
 */
package com.alibaba.csp.pts.plugin.router.mongodb.v3x.parser;

import java.util.HashSet;
import java.util.Set;

import org.bson.BsonDocument;

/**
 * CommandParser for generic database commands
 */
public class CustomCommandParser extends BaseCommandParser {
    public final static CustomCommandParser INSTANCE = new CustomCommandParser();

    /**
     * Public and mutable; filled with command names by the private constructor.
     */
    public Set<String> commands;

    private CustomCommandParser() {
        commands = new HashSet<String>();
        commands.add("insert");
        commands.add("update");
        commands.add("delete");
        commands.add("find");
        commands.add("findandmodify");
        commands.add("count");
        commands.add("distinct");
        commands.add("aggregate");
        commands.add("ns");
        commands.add("mapreduce");
        commands.add("parallelCollectionScan");
    }

    @Override
    public String getCommand() {
        return "command";
    }

    @Override
    public String getDatabase(Object[] methodArgs) {
        // Precondition: argument 0 is the database name as a String, otherwise the cast fails.
        return (String) methodArgs[0];
    }

    @Override
    public String getCollection(Object[] methodArgs) {
        if (methodArgs == null || methodArgs.length == 0) {
            return null;
        }
        try {
            // the collection name is the value of the command's first key
            for (Object methodArg : methodArgs) {
                if (methodArg instanceof BsonDocument) {
                    String command = ((BsonDocument) methodArg).getFirstKey();
                    return ((BsonDocument) methodArg).getString(command).getValue();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void updateDatabase(Object[] methodArgs, String newDatabase) {
        // Overwrites argument 0 in the caller's array, so the intercepted command runs against
        // newDatabase.
        methodArgs[0] = newDatabase;
    }

}
