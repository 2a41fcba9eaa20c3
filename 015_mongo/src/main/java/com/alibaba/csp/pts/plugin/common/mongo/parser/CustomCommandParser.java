/*
 * Describes generic Mongo "command" calls, where argument 0 is the database and argument 1 is a
 * BsonDocument. That document's first key names the command and its string value names the
 * collection. getRpcApi joins these as "command db.collection", and getDatabase returns argument 0
 * as text. getRpcParam renders non-null arguments and expands SplittablePayload documents to JSON.
 * A single shared instance is exposed through INSTANCE.
 */
package com.alibaba.csp.pts.plugin.common.mongo.parser;

import com.mongodb.connection.SplittablePayload;

import java.util.HashSet;
import java.util.Set;

import org.bson.BsonDocument;

public class CustomCommandParser extends BaseCommandParser {

    public static final CustomCommandParser INSTANCE = new CustomCommandParser();

    public Set<String> commands = new HashSet<>();

    /**
     * The private constructor leaves INSTANCE as the only instance created by this class.
     */
    private CustomCommandParser() {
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
    public String getRpcApi(String className, String methodName, Object[] methodArgs) {
        // Example: arguments {"shop", {find: "orders", filter: {...}}} give "find shop.orders".
        String[] commandAndCollection = getCommandAndCollection(methodArgs);
        StringBuilder builder = new StringBuilder();
        builder.append(commandAndCollection[0]).append(" ")
            .append(methodArgs[0]).append(".")
            .append(commandAndCollection[1]);
        return builder.toString();
    }


    public String[] getCommandAndCollection(Object[] methodArgs) {
        // Fewer than two arguments, or a second argument that is not a BsonDocument, gives "?" for
        // both command and collection.
        if (methodArgs == null || methodArgs.length < 2) {
            return new String[] { "?", "?" };
        }
        if (!BsonDocument.class.isAssignableFrom(methodArgs[1].getClass())) {
            return new String[] { "?", "?" };
        }
        BsonDocument document = (BsonDocument) methodArgs[1];
        String firstKey = document.getFirstKey();

        // getString throws when the first value is not a BSON string, so the command name is kept
        // with "?" as the collection; for example {getMore: NumberLong(5), collection: "orders"}
        // gives ["getMore", "?"].
        try {
            return new String[] { firstKey, document.getString(firstKey).getValue() };
        } catch (Exception e) {
            return new String[] { firstKey, "?" };
        }
    }

    @Override
    public String getRpcParam(String className, String methodName, Object[] methodArgs) {
        if (methodArgs == null || methodArgs.length == 0) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        boolean first = true;
        for (int i = 0; i < methodArgs.length; i++) {
            // Null arguments are skipped, and a separator is written only between rendered arguments.
            if (methodArgs[i] == null) {
                continue;
            }
            if (!first) {
                builder.append(", ");
            }
            first = false;
            Object methodArg = methodArgs[i];
            // SplittablePayload arguments are expanded into their documents' JSON. Strings and
            // BsonDocuments print as their string form, and any other type prints as "?", so its
            // content is not rendered; example: {"shop", null, doc} gives "[shop, doc-text]".
            if (methodArg.getClass().isAssignableFrom(SplittablePayload.class)) {
                appendPayload(builder, (SplittablePayload) methodArg);
            } else if (methodArg instanceof String) {
                builder.append(methodArg);
            } else if (methodArg instanceof BsonDocument) {
                builder.append(methodArg);
            } else {
                builder.append("?");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    @Override
    public String getDatabase(String className, String methodName, Object[] methodArgs) {
        // Argument 0 holds the database name, and String.valueOf turns it into text.
        if (methodArgs[0] == null) {
            return "?";
        }
        return String.valueOf(methodArgs[0]);
    }


    /**
     * A null or empty payload prints as "[]"; otherwise each document's JSON is joined with ", "
     * inside brackets.
     */
    private void appendPayload(StringBuilder builder,SplittablePayload payload){
        if (payload == null || payload.isEmpty()) {
            builder.append("[]");
            return;
        }
        builder.append("[");
        int size = payload.getPayload().size();
        for (int j=0;j<size;j++){
            builder.append(payload.getPayload().get(j).toJson());
            if (j<size-1){
                builder.append(", ");
            }
        }
        builder.append("]");
    }
}
